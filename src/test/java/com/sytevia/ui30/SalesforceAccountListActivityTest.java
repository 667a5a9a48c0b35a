package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Picking a Salesforce account, once Salesforce is connected from the catch-up screen: new ones are created in
 * Salesforce, the list shows them, the search narrows it.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesforceAccountListActivityTest {

	private static SalesforceAccountListActivity open() {
		return Robolectric.buildActivity(SalesforceAccountListActivity.class,
				new Intent(EdoTestHelper.app(), SalesforceAccountListActivity.class)).setup().get();
	}

	/** The title's add button, and the new account's name typed into its dialog. */
	static void createIn(SalesforceAccountListActivity activity, String name) {
		activity.findViewById(R.id.common_title_right_img).performClick();
		DialogFragment input = AccountTestSupport.dialog(activity, "alert");
		((EditText) input.getView().findViewById(R.id.dialog_layout_input_edit)).setText(name);
		input.getView().findViewById(R.id.dialog_layout_input_ok_btn).performClick();
	}

	static void create(String name) {
		SalesforceAccountListActivity activity = open();
		createIn(activity, name);
		EdoTestHelper.waitFor("the new account", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(name, shadowOf(activity).getResultIntent().getStringExtra("name"));
	}

	/** A new user connects Salesforce as the catch-up screen leads there: its prompt opens the Salesforce screen. */
	static void connectFromCatchUp(String email) throws Exception {
		RecipesTestSupport.loginNewUser(email, "Secret123");
		EdoTestHelper.load();
		SalesforceCatchupWebActivity catchup = Robolectric.buildActivity(SalesforceCatchupWebActivity.class,
				new Intent(EdoTestHelper.app(), SalesforceCatchupWebActivity.class)).setup().get();
		AccountTestSupport.tapDialogButton(catchup, "confirm", R.id.dialog_layout_alert_button1);
		AccountInfoActivity info = SocialTestSupport.connectOn(StartTestSupport.nextScreen(catchup));
		EdoTestHelper.waitFor("the connected Salesforce account", info::isFinishing);
	}

	@Test
	public void createdAccountsAreListedSearchedAndPicked() throws Exception {
		connectFromCatchUp("sf@example.com");
		create("Globex");
		create("Acme");
		assertEquals(2, SocialTestSupport.hosts().getSobjects("Account").size());

		SalesforceAccountListActivity activity = open();
		ListView list = activity.findViewById(R.id.activity_salesforce_accounts_list);
		EdoTestHelper.waitFor("the accounts", () -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		assertEquals("Acme", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

		((EditText) activity.findViewById(R.id.activity_salesforce_accounts_search_edit)).setText("glo");
		EdoTestHelper.waitFor("the search", () -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		assertEquals("Globex", shadowOf(activity).getResultIntent().getStringExtra("name"));
		assertEquals(SocialTestSupport.hosts().getSobjects("Account").keySet().iterator().next(),
				shadowOf(activity).getResultIntent().getStringExtra("id"));
	}

	@Test
	public void anExpiredSessionIsRefreshedBeforeTheList() throws Exception {
		connectFromCatchUp("sf-refresh@example.com");
		String expired = UserManager.getInstance().user().salesforceAccount.get("accessToken").toString();
		SocialTestSupport.hosts().refuseToken(expired);
		SalesforceAccountListActivity activity = open();
		ListView list = activity.findViewById(R.id.activity_salesforce_accounts_list);
		EdoTestHelper.waitFor("the list with a refreshed session", () -> !expired.equals(UserManager.getInstance().user()
				.salesforceAccount.get("accessToken")) && list.getAdapter() != null
				&& list.getAdapter().getCount() == SocialTestSupport.hosts().getSobjects("Account").size());
	}
}
