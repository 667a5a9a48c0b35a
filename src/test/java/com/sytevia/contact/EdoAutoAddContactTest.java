package com.sytevia.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.RecipeDetailActivity;
import com.sytevia.webengine40.EdoWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A premium user with mail connected turns on auto-add: the contact found in the mail goes into the address book. */
@RunWith(RobolectricTestRunner.class)
public class EdoAutoAddContactTest {

	private static final String USER = "auto@example.com";

	/** True once a WebView under view has loaded its page. */
	private static boolean loaded(android.view.View view) {
		if (view instanceof WebView)
			return shadowOf((WebView) view).getLastLoadedUrl() != null;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (loaded(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	@Test
	public void turningAutoAddOnSavesTheMailContactToTheDefaultAccount() throws Exception {
		// A phone with a Google account that syncs contacts.
		ContactsTestSupport.installAddressBook();
		ShadowContentResolver.setSyncAdapterTypes(
				new SyncAdapterType[] { new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		shadowOf(AccountManager.get(EdoTestHelper.app())).addAccount(new Account("ada@gmail.com", "com.google"));
		BillingTestSupport.loginWithGmail(USER);

		// The server found a new contact in the user's mail: its card comes with the next load.
		Map<String, Object> payload = new HashMap<>();
		payload.put("firstName", "Grace");
		payload.put("lastName", "Hopper");
		payload.put("emails", Map.of("work", "grace@navy.test"));
		EdoTestHelper.server().addTask(USER, DoitTestSupport.task("c1", 10, "Grace Hopper", payload));
		EdoTestHelper.load();

		// The user goes premium on Google Play.
		BillingTestSupport.paidOnPlay("edo_premium_annual_01", "play-token-auto", USER);
		PremiumWebActivity premium = Robolectric.buildActivity(PremiumWebActivity.class,
				new Intent(EdoTestHelper.app(), PremiumWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the plan page", () -> loaded(premium.getWindow().getDecorView()));
		premium.JSPurchase("edo_premium_annual_01", "1");
		EdoTestHelper.waitFor("the congratulations",
				() -> premium.getSupportFragmentManager().findFragmentByTag("congratulations") != null);

		// On the auto-add do-it's page the user picks the Google account, then saves: on.
		Intent intent = new Intent(EdoTestHelper.app(), RecipeDetailActivity.class);
		intent.putExtra("TASK_TYPE", 10);
		RecipeDetailActivity detail = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
		ViewGroup container = detail.findViewById(R.id.activity_recipe_setting_webview_container);
		EdoWebView webView = (EdoWebView) container.getChildAt(0);
		shadowOf((WebView) webView).getWebViewClient().onPageFinished(webView, shadowOf((WebView) webView).getLastLoadedUrl());
		webView.performSelector("JSShowAccounts", "pick", "", "");
		EdoTestHelper.waitFor("the account list", () -> detail.getSupportFragmentManager().findFragmentByTag("show_accounts") != null);
		DialogFragment chooser = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("show_accounts");
		ListView list = chooser.getDialog().findViewById(R.id.dialog_layout_action_sheet_list);
		list.performItemClick(null, 1, 1);
		assertEquals("edo.selectedAccount('pick','ada@gmail.com','com.google');",
				shadowOf((WebView) webView).getLastEvaluatedJavascript());
		webView.performSelector("JSSavePref", "true",
				"{\"autoSave\":true,\"accountName\":\"ada@gmail.com\",\"accountType\":\"com.google\"}");

		EdoTestHelper.waitFor("the added contact", () -> !ContactsTestSupport.liveContacts().isEmpty());
		List<String> contacts = ContactsTestSupport.liveContacts();
		assertEquals(List.of("Grace Hopper|grace@navy.test"), contacts);
		android.database.Cursor c = EdoTestHelper.app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.ACCOUNT_NAME }, null, null, null);
		c.moveToFirst();
		assertEquals("ada@gmail.com", c.getString(0));
		c.close();
		android.app.NotificationManager nm = (android.app.NotificationManager) EdoTestHelper.app()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(true, shadowOf(nm).getAllNotifications().stream().anyMatch(
				n -> "Added Grace Hopper to your contacts".equals(String.valueOf(shadowOf(n).getContentText()))));
	}
}
