package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.account.EdoAuthDialog;
import com.sytevia.account.PermissionManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** A mail account typed in the IMAP dialog is checked by the server, saved and listed as connected. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

	@Test
	public void connectsAnImapAccountAfterARefusedPassword() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("imap@example.com", "Secret123");
		EdoTestHelper.server().addMailAccount("imap.example.com", "ada@example.com", "mailpass");
		Intent intent = new Intent(EdoTestHelper.app(), AccountInfoActivity.class);
		intent.putExtra(AccountInfoActivity.ACCOUNT_TYPE, "IMAP");
		AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the screen", () -> activity.dataService != null);
		TextView connect = activity.findViewById(R.id.activity_account_info_connect_btn);
		assertEquals("Add Account", connect.getText().toString());

		connect.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EdoAuthDialog);
		((TextView) dialog.findViewById(R.id.edit_email)).setText("ada@example.com");
		((TextView) dialog.findViewById(R.id.edit_password)).setText("wrong");
		((TextView) dialog.findViewById(R.id.edit_server)).setText("imap.example.com");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Invalid account or password", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((TextView) dialog.findViewById(R.id.edit_password)).setText("mailpass");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the saved account", () -> service.getConnectionState(26) == 1);
		HashMap<String, Object> accounts = service.getConnection(26);
		assertNotNull(accounts.get("ada@example.com"));
		ViewGroup list = activity.findViewById(R.id.activity_account_info_connected_account_list);
		EdoTestHelper.waitFor("the row", () -> list.getChildCount() == 1);
		assertEquals("ada@example.com", ((TextView) list.getChildAt(0).findViewById(R.id.item_account_connection_name)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_account_connection_expired).getVisibility());
	}

	@Test
	public void reconnectsAnExpiredAccountThenDisconnectsItAfterAsking() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("expired-info@example.com", "Secret123");
		EdoTestHelper.server().addMailAccount("imap.example.com", "ada@example.com", "mailpass");
		LinkedAccountsTestSupport.expiredImapAccount(service, "ada@example.com");
		Intent intent = new Intent(EdoTestHelper.app(), AccountInfoActivity.class);
		intent.putExtra(AccountInfoActivity.ACCOUNT_ID, 26);
		AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the screen", () -> activity.dataService != null);
		ViewGroup list = activity.findViewById(R.id.activity_account_info_connected_account_list);
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_account_connection_expired).getVisibility());

		// An expired account offers Reconnect, which reopens the dialog with the stored account.
		row.performClick();
		View confirm = AccountTestSupport.dialog(activity, "confirm").getView();
		assertTrue(((TextView) confirm.findViewById(R.id.dialog_layout_alert_message_txt)).getText().toString().contains("has expired"));
		confirm.findViewById(R.id.dialog_layout_alert_button1).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("ada@example.com", ((TextView) dialog.findViewById(R.id.edit_email)).getText().toString());
		assertEquals("imap.example.com", ((TextView) dialog.findViewById(R.id.edit_server)).getText().toString());
		((TextView) dialog.findViewById(R.id.edit_password)).setText("mailpass");
		dialog.findViewById(R.id.add_account).performClick();
		EdoTestHelper.waitFor("the reconnected account", () -> service.getInvalidAccount().isEmpty() && service.getConnectionState(26) == 1);

		// Disconnect asks first; the account goes only after the answer.
		EdoTestHelper.waitFor("the fresh row", () -> list.getChildCount() == 1
				&& list.getChildAt(0).findViewById(R.id.item_account_connection_expired).getVisibility() == View.GONE);
		list.getChildAt(0).performClick();
		ListView actions = AccountTestSupport.dialog(activity, "actionSheet").getView().findViewById(R.id.dialog_layout_action_sheet_list);
		assertEquals("Disconnect", actions.getAdapter().getItem(0).toString());
		actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
		View ask = AccountTestSupport.dialog(activity, "confirm").getView();
		assertEquals(1, service.getConnectionState(26));
		ask.findViewById(R.id.dialog_layout_alert_button1).performClick();
		EdoTestHelper.waitFor("the removed account", () -> service.getConnectionState(26) != 1);
		EdoTestHelper.waitFor("no row", () -> list.getChildCount() == 0);
	}

	@Test
	public void deleteAsksBeforeDisconnectingASingleAccount() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("single@example.com", "Secret123");
		// As the Instagram sign-in saves it.
		HashMap<String, Object> instagram = new HashMap<>();
		instagram.put("accessToken", "token-1");
		instagram.put("account", "ada");
		LinkedAccountsTestSupport.saveAccount(service, 36, instagram, "instagramAccount", null);
		Intent intent = new Intent(EdoTestHelper.app(), AccountInfoActivity.class);
		intent.putExtra(AccountInfoActivity.ACCOUNT_TYPE, "Instagram");
		AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the screen", () -> activity.dataService != null);
		View connect = activity.findViewById(R.id.activity_account_info_connect_btn);
		View delete = activity.findViewById(R.id.activity_account_info_delete_btn);
		assertEquals(View.GONE, connect.getVisibility());

		delete.performClick();
		View ask = AccountTestSupport.dialog(activity, "confirm").getView();
		assertTrue(((TextView) ask.findViewById(R.id.dialog_layout_alert_message_txt)).getText().toString().startsWith("Disconnecting Instagram"));
		assertEquals("Stay Connected", ((TextView) ask.findViewById(R.id.dialog_layout_alert_button2)).getText().toString());
		ask.findViewById(R.id.dialog_layout_alert_button2).performClick();
		assertEquals(1, service.getConnectionState(36));

		delete.performClick();
		AccountTestSupport.dialog(activity, "confirm").getView().findViewById(R.id.dialog_layout_alert_button1).performClick();
		EdoTestHelper.waitFor("the disconnected account", () -> service.getConnectionState(36) == 2);
		EdoTestHelper.waitFor("the Connect button", () -> connect.getVisibility() == View.VISIBLE);
		assertEquals("Connect", ((TextView) connect).getText().toString());
	}

	@Test
	public void aPopAccountScreenSaysItIsNotSupportedAndCloses() {
		RecipesTestSupport.loginNewUser("pop@example.com", "Secret123");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionManager.getInstance().disconnect("POP", from);
		AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class, StartTestSupport.nextScreen(from)).setup().get();
		EdoTestHelper.waitFor("the closed screen", activity::isFinishing);
		assertEquals("POP is not supported.", ShadowToast.getTextOfLatestToast());
	}
}
