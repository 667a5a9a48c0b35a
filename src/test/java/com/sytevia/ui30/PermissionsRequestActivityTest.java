package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.account.PermissionManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The accounts a do-it needs, connected from one list: a connected row leaves, the caller is told at the end. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsRequestActivityTest {

	@Test
	public void connectsTheListedAccountsAndTellsTheCaller() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("perms@example.com", "Secret123");
		EdoTestHelper.server().addMailAccount("imap.example.com", "ada@example.com", "mailpass");
		FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final Integer[] told = new Integer[1];
		PermissionManager.getInstance().connect(new ArrayList<>(Arrays.asList("IMAP", "Contacts")), caller,
				(code, extras) -> told[0] = code);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsRequestActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment list = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permissions");
		ListView rows = list.getView().findViewById(R.id.fragment_permission_request_list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("IMAP", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_title)).getText().toString());

		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edit_email)).setText("ada@example.com");
		((TextView) dialog.findViewById(R.id.edit_password)).setText("mailpass");
		((TextView) dialog.findViewById(R.id.edit_server)).setText("imap.example.com");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the connected row to leave", () -> rows.getAdapter().getCount() == 1);
		assertEquals(1, service.getConnectionState(26));
		assertEquals("Contacts", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_title)).getText().toString());
		assertEquals(null, told[0]);

		list.getView().findViewById(R.id.fragment_permission_request_cancle_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Integer.valueOf(0), told[0]);
		assertTrue(activity.isFinishing());
	}
}
