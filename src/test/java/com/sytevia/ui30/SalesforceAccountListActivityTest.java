package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Picking a Salesforce account: new ones are created in Salesforce, the list shows them, the search narrows it; an expired token is refreshed. */
@RunWith(RobolectricTestRunner.class)
public class SalesforceAccountListActivityTest {

	private static SalesforceAccountListActivity open() {
		return Robolectric.buildActivity(SalesforceAccountListActivity.class,
				new Intent(EdoTestHelper.app(), SalesforceAccountListActivity.class)).setup().get();
	}

	private static void create(String name) {
		SalesforceAccountListActivity activity = open();
		activity.findViewById(R.id.common_title_right_img).performClick();
		DialogFragment input = AccountTestSupport.dialog(activity, "alert");
		((EditText) input.getView().findViewById(R.id.dialog_layout_input_edit)).setText(name);
		input.getView().findViewById(R.id.dialog_layout_input_ok_btn).performClick();
		EdoTestHelper.waitFor("the new account", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(name, shadowOf(activity).getResultIntent().getStringExtra("name"));
	}

	@Test
	public void createdAccountsAreListedSearchedAndPicked() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("sf@example.com", "Secret123");
		EdoTestHelper.load();
		HashMap<String, Object> salesforce = new HashMap<>();
		salesforce.put("accessToken", "sf-token");
		salesforce.put("refreshToken", "sf-refresh");
		salesforce.put("instance_url", "https://na1.salesforce.com");
		service.addAccount(30, salesforce);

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

		// An expired token: the list gets a new one with the refresh token, then loads.
		SocialTestSupport.hosts().refuseToken("sf-token");
		ListView again = open().findViewById(R.id.activity_salesforce_accounts_list);
		EdoTestHelper.waitFor("the accounts after the token refresh", () -> again.getAdapter().getCount() == 2);
		assertNotEquals("sf-token", UserManager.getInstance().user().salesforceAccount.get("accessToken"));
	}
}
