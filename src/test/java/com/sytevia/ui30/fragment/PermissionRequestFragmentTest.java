package com.sytevia.ui30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.SmartTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The card's "connect e-mail" list: a new Hotmail account is typed and saved; a connected one opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestFragmentTest {

	@Test
	public void connectsHotmailThenOpensTheConnectedProvider() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("fragment@example.com", "Secret123");
		EdoTestHelper.server().addMailAccount("imap-mail.outlook.com", "ada@hotmail.com", "mailpass");
		SmartTaskActivity activity = Robolectric.buildActivity(SmartTaskActivity.class,
				new Intent(EdoTestHelper.app(), SmartTaskActivity.class)).setup().get();
		activity.JSConnectEmail("1");
		shadowOf(Looper.getMainLooper()).idle();
		PermissionRequestFragment list = (PermissionRequestFragment) activity.getSupportFragmentManager().findFragmentByTag("permissions");
		assertEquals("Add Connection(s)", ((TextView) list.getView().findViewById(R.id.fragment_permission_request_title_txt)).getText().toString());
		ListView rows = list.getView().findViewById(R.id.fragment_permission_request_list);
		assertEquals(5, rows.getAdapter().getCount());
		assertEquals("Yahoo! Mail", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.item_title)).getText().toString());

		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_email)).setText("ada@hotmail.com");
		((TextView) dialog.findViewById(R.id.edit_password)).setText("mailpass");
		((TextView) dialog.findViewById(R.id.edit_server)).setText("imap-mail.outlook.com");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the Hotmail account", () -> service.getConnectionState(37) == 1);
		EdoTestHelper.waitFor("the list to close", () -> activity.getSupportFragmentManager().findFragmentByTag("permissions") == null);

		// A connected provider goes to its own screen instead.
		// The card's calls are locked for a second of real time after each.
		long tapped = System.currentTimeMillis();
		EdoTestHelper.waitFor("the call lock", () -> System.currentTimeMillis() - tapped > 1100);
		activity.JSConnectEmail("1");
		shadowOf(Looper.getMainLooper()).idle();
		list = (PermissionRequestFragment) activity.getSupportFragmentManager().findFragmentByTag("permissions");
		ListView again = list.getView().findViewById(R.id.fragment_permission_request_list);
		shadowOf(activity).clearNextStartedActivities();
		again.performItemClick(again.getAdapter().getView(2, null, again), 2, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Hotmail", next.getStringExtra("account_type"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("permissions"));
	}
}
