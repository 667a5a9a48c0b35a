package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An account the server marks expired is listed, and Reconnect opens its provider's screen. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredAccountListActivityTest {

	@Test
	public void listsTheExpiredAccountAndReconnectOpensIt() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("expired@example.com", "Secret123");
		LinkedAccountsTestSupport.expiredImapAccount(service, "ada@example.com");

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
