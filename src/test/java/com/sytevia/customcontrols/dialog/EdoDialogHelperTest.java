package com.sytevia.customcontrols.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.ContactFastListActivity;
import com.sytevia.ui30.ContactRequestActivity;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.ui30.PickImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's dialogs, shown by EdoDialogHelper from the screens that use them, answer with the user's choice. */
@RunWith(RobolectricTestRunner.class)
public class EdoDialogHelperTest {

	/** An address book with no entries (Robolectric has no contacts provider). */
	public static class EmptyContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return new MatrixCursor(projection);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Fragment shown(FragmentActivity screen, String tag, Class<?> type) {
		EdoTestHelper.waitFor("the " + type.getSimpleName(), () -> type.isInstance(
				screen.getSupportFragmentManager().findFragmentByTag(tag)));
		return screen.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void click(Fragment dialog, int id) {
		dialog.getView().findViewById(id).performClick();
		EdoTestHelper.waitFor("the dialog to close", () -> !dialog.isAdded());
	}

	@Test
	public void alertAndActionSheetAnswerThePicker() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PickImageActivity noCard = Robolectric.buildActivity(PickImageActivity.class).setup().get();
		Fragment alert = shown(noCard, "alert", EdoAlertDialogFragment.class);
		assertEquals("No SD card found on this device",
				((TextView) alert.getView().findViewById(R.id.dialog_layout_alert_message_txt)).getText().toString());
		click(alert, R.id.dialog_layout_alert_button1);
		assertTrue(noCard.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noCard).getResultCode());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class).setup().get();
		Fragment sheet = shown(picker, "actionSheet", EdoActionSheetDialogFragment.class);
		assertEquals("Pick an Image",
				((TextView) sheet.getView().findViewById(R.id.dialog_layout_action_sheet_title_txt)).getText().toString());
		click(sheet, R.id.dialog_layout_action_sheet_button2);
		assertTrue(picker.isFinishing());
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void confirmCancelLetsTheUserEnterAnotherAddress() {
		ContactRequestActivity screen = Robolectric.buildActivity(ContactRequestActivity.class).setup().get();
		EditText email = screen.findViewById(R.id.activity_contact_request_email_edit);
		email.setText("me@example.com");
		screen.findViewById(R.id.activity_contact_request_send_btn).performClick();
		Fragment confirm = shown(screen, "confirm", EdoAlertDialogFragment.class);
		assertTrue(((TextView) confirm.getView().findViewById(R.id.dialog_layout_alert_message_txt)).getText()
				.toString().contains("'me@example.com'"));
		click(confirm, R.id.dialog_layout_alert_button2);

		assertEquals("", email.getText().toString());
		assertFalse(screen.isFinishing());
		assertTrue(EdoTestHelper.server().getExecutedActions().isEmpty());
	}

	@Test
	public void inputRefusesABadAddressAndReturnsAGoodOne() {
		Robolectric.setupContentProvider(EmptyContacts.class, ContactsContract.AUTHORITY);
		ContactFastListActivity screen = Robolectric.buildActivity(ContactFastListActivity.class).setup().get();

		screen.findViewById(R.id.common_title_right_img).performClick();
		Fragment input = shown(screen, "alert", EdoInputDialogFragment.class);
		((EditText) input.getView().findViewById(R.id.dialog_layout_input_edit)).setText("ann@acme");
		click(input, R.id.dialog_layout_input_ok_btn);
		Fragment refused = shown(screen, "alert", EdoAlertDialogFragment.class);
		assertEquals(screen.getString(R.string.invalid_email),
				((TextView) refused.getView().findViewById(R.id.dialog_layout_alert_message_txt)).getText().toString());
		click(refused, R.id.dialog_layout_alert_button1);
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.common_title_right_img).performClick();
		input = shown(screen, "alert", EdoInputDialogFragment.class);
		((EditText) input.getView().findViewById(R.id.dialog_layout_input_edit)).setText(" ann@acme.test ");
		click(input, R.id.dialog_layout_input_ok_btn);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("ann@acme.test", result.getStringExtra("email"));
		assertEquals("", result.getStringExtra("name"));
	}

	@Test
	public void loadingCancelledByBackDropsTheSignUp() {
		FirstTimeStaticActivity screen = Robolectric.buildActivity(FirstTimeStaticActivity.class).setup().get();
		View action = screen.findViewById(R.id.activity_first_time_action_btn);
		EdoTestHelper.waitFor("the data service", action::hasOnClickListeners);
		((android.support.v4.view.ViewPager) screen.findViewById(R.id.activity_first_time_pager)).setCurrentItem(4, false);

		EdoLoadingDialogFragment loading;
		// The server answers each request under its own lock: held here, the user presses back before the answer.
		synchronized (EdoTestHelper.server()) {
			action.performClick();
			EdoTestHelper.waitFor("the loading dialog",
					() -> screen.getSupportFragmentManager().findFragmentByTag("loading") != null);
			loading = (EdoLoadingDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("loading");
			assertTrue(loading.getDialog().isShowing());
			loading.getDialog().onBackPressed();
			EdoTestHelper.waitFor("the cancel",
					() -> screen.getString(R.string.cancelling).equals(ShadowToast.getTextOfLatestToast()));
		}

		EdoTestHelper.waitFor("the sign-up's answer",
				() -> screen.getString(R.string.auth_usercancelled).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(loading.isAdded());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
