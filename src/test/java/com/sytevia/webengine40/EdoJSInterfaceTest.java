package com.sytevia.webengine40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.ContactFastListActivity;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** The default page bridge (a page in the app's web screen): menus, pickers, account choice, permissions and the premium flow. */
@RunWith(RobolectricTestRunner.class)
public class EdoJSInterfaceTest {

	private static EdoWebActivity openTasksPage() {
		Intent intent = new Intent(EdoTestHelper.app(), EdoWebActivity.class);
		intent.putExtra("url", EdoWebdoEngine.getUrl("/html/tasks.html"));
		return Robolectric.buildActivity(EdoWebActivity.class, intent).setup().get();
	}

	private static EdoWebView pageOf(EdoWebActivity activity) {
		ViewGroup container = activity.findViewById(R.id.activity_web_container);
		EdoWebView web = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof EdoWebView) {
				web = (EdoWebView) container.getChildAt(i);
			}
		}
		return web;
	}

	private static DialogFragment shown(FragmentActivity activity, String tag) {
		EdoTestHelper.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void pageMenusPickersAccountsAndPremiumAnswerThePage() {
		EdoWebActivity activity = openTasksPage();
		final EdoWebView page = pageOf(activity);

		page.performSelector("JSShowMenu", "m1", "Send with", "Mail,SMS");
		BillingTestSupport.pickOption(activity, 1);
		assertTrue(EdoWebTestSupport.sentJavascript(page).contains("edo.selectMenu('m1','1', 'SMS');"));
		EdoTestHelper.waitFor("the menu to close",
				() -> activity.getSupportFragmentManager().findFragmentByTag("actionSheet") == null);

		page.performSelector("JSShowWheelPicker", "onSize", "[[\"S\",\"M\",\"L\"]]", "0");
		BillingTestSupport.pickOption(activity, 2);
		assertTrue(EdoWebTestSupport.sentJavascript(page).contains("onSize(true, 2)"));

		page.performSelector("JSDateTimePicker", "onDate", "{\"mode\":1,\"default\":\"1767225600\"}");
		AlertDialog picker = (AlertDialog) shown(activity, "date_time_picker").getDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		EdoTestHelper.waitFor("the chosen date on the page",
				() -> EdoWebTestSupport.sentJavascript(page).contains("edo.callback('onDate',1767225600);"));

		// The device has a Google account that syncs contacts.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true)});
		shadowOf(AccountManager.get(activity)).addAccount(new Account("me@example.com", "com.google"));
		page.performSelector("JSShowAccounts", "onAccount", "", "");
		ListView accounts = shown(activity, "show_accounts").getView().findViewById(R.id.dialog_layout_action_sheet_list);
		accounts.performItemClick(null, 1, 1);
		assertTrue(EdoWebTestSupport.sentJavascript(page).contains(
				"edo.selectedAccount('onAccount','me@example.com','com.google');"));
		assertEquals("me@example.com", EdoUtilities.getPref("defaultAccountName"));

		page.performSelector("JSRequestPermissions", "Contacts", "onPermission");
		assertTrue(EdoWebTestSupport.sentJavascript(page).contains("edo.actionPermissionCallback('onPermission',true);"));

		page.performSelector("JSStartPremiumFlow", "onPremium", "5");
		Intent premium = shadowOf(activity).getNextStartedActivity();
		assertEquals(PremiumWebActivity.class.getName(), premium.getComponent().getClassName());
		assertTrue(premium.getBooleanExtra("is_activity_result", false));
	}

	@Test
	public void pickedContactNameWithAnApostropheReachesThePageAsAString() {
		EdoWebActivity activity = openTasksPage();
		final EdoWebView page = pageOf(activity);

		page.performSelector("JSPickContact", "p1", "0");
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactFastListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.putExtra("mode", 0).putExtra("phone", "555-0101").putExtra("name", "Pat O'Brien"));
		assertTrue(EdoWebTestSupport.sentJavascript(page),
				EdoWebTestSupport.sentJavascript(page).contains("edo.didPickContact('p1', '555-0101','Pat O\\'Brien');"));
	}
}
