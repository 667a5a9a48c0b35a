package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoStoreDataHelper;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** An account the server marks expired is listed, and Reconnect opens its provider's screen. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredAccountListActivityTest {

	/** A mail account saved in the app, then marked expired by the server and synced back. */
	static void expiredImapAccount(IEdoDataService service, String account) {
		HashMap<String, Object> values = new HashMap<>();
		values.put("account", account);
		values.put("host", "imap.example.com");
		values.put("password", "mailpass");
		service.addAccount(26, values);
		String userName = UserManager.getInstance().getUserName();
		long[] sent = {0};
		// The app stores at most every 5 s, and its requests may queue behind others: send again once a second
		// until the server has it (up to a minute).
		for (int i = 0; ; i++) {
			try {
				EdoTestHelper.waitFor("the account on the server", () -> {
					Object imap = EdoTestHelper.server().getUser(userName).get("imapAccounts");
					if (imap instanceof Map && ((Map<?, ?>) imap).containsKey(account))
						return true;
					if (System.currentTimeMillis() - sent[0] > 1000) {
						sent[0] = System.currentTimeMillis();
						EdoStoreDataHelper.storeData();
					}
					return false;
				});
				break;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
		}
		EdoTestHelper.server().expireAccount(userName, "imapAccounts", account);
		service.getServerData(null);
		EdoTestHelper.waitFor("the expired account", () -> service.getInvalidAccount().size() == 1);
	}

	@Test
	public void listsTheExpiredAccountAndReconnectOpensIt() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("expired@example.com", "Secret123");
		expiredImapAccount(service, "ada@example.com");

		ExpiredAccountListActivity activity = Robolectric.buildActivity(ExpiredAccountListActivity.class,
				new Intent(EdoTestHelper.app(), ExpiredAccountListActivity.class)).setup().get();
		EdoTestHelper.waitFor("the list", () -> activity.getSupportFragmentManager().findFragmentByTag("expired_accounts") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("expired_accounts");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = dialog.getDialog().findViewById(R.id.dialog_layout_action_sheet_list);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("ada@example.com", ((TextView) row.findViewById(R.id.item_account_checking_name)).getText().toString());
		assertEquals("Expired", ((TextView) row.findViewById(R.id.item_account_status)).getText().toString());

		dialog.getDialog().findViewById(R.id.dialog_layout_action_sheet_button1).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(26, next.getIntExtra(AccountInfoActivity.ACCOUNT_ID, 0));
		assertEquals(true, activity.isFinishing());
	}
}
