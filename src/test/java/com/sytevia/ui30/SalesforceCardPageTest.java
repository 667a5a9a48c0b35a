package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.account.AccountUtils;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebTestSupport;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A Salesforce card's task page: its Account field opens the Salesforce account list through the page's bridge
 * call, and Do it sends the card's server action with the account picked there.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesforceCardPageTest {

	/** The card page's Account field, tapped: the page's bridge call opens the list; the page gets what the list returns. */
	private static String pickOnPage(TaskDetailActivity card, String name, String id, Consumer<SalesforceAccountListActivity> pick) {
		EdoWebView page = EdoWebdoEngine.getWebView(1);
		page.performSelector("JSSelectSFAccount", "sfAccount", name, id);
		Intent opened = StartTestSupport.nextScreen(card);
		assertEquals(SalesforceAccountListActivity.class.getName(), opened.getComponent().getClassName());
		SalesforceAccountListActivity list = Robolectric.buildActivity(SalesforceAccountListActivity.class, opened).setup().get();
		pick.accept(list);
		EdoTestHelper.waitFor("the list to close", list::isFinishing);
		shadowOf(card).receiveResult(opened, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		EdoTestHelper.waitFor("the page's answer", () -> true);
		String[] js = EdoWebTestSupport.sentJavascript(page).split("\n");
		return js[js.length - 1];
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aSalesforceCardsAccountIsPickedOnItsPageAndSentWithItsAction() throws Exception {
		// A business user with Salesforce and an e-mail account connected, each through the app's own screens.
		SalesforceAccountListActivityTest.connectFromCatchUp("sfcard@example.com");
		SocialTestSupport.connectOn(new Intent(EdoTestHelper.app(), AccountInfoActivity.class)
				.putExtra(AccountInfoActivity.ACCOUNT_TYPE, "Google"));
		// stored before the plan's reload of the user from the server
		LinkedAccountsTestSupport.storedOnServer("the connected Google account", () -> UserManager.getInstance().isConnected(
				AccountUtils.getProviderType("Google")) && !((Map<?, ?>) EdoTestHelper.server().getUser("sfcard@example.com").get("googleAccount")).isEmpty());
		BusinessWebActivity plans = Robolectric.buildActivity(BusinessWebActivity.class,
				new Intent(EdoTestHelper.app(), BusinessWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the plan page", () -> plans.url != null);
		BillingTestSupport.paidOnPlay("edo_business_annual", "play-business-2", "sfcard@example.com");
		plans.performSelector("JSPurchase:", "edo_business_annual", "0");
		EdoTestHelper.waitFor("the business plan", () -> UserManager.getInstance().getAccessType() == 2);
		SalesforceAccountListActivityTest.create("Globex");
		String globex = SocialTestSupport.hosts().getSobjects("Account").keySet().iterator().next();

		// The server's discovery finds a lead for an account.
		EdoTestHelper.server().addTask("sfcard@example.com", DoitTestSupport.task("sf1", 5494, "Add Lead to Salesforce",
				Map.of("contacts", List.of(Map.of("Name", "Bob Lee", "Email", "bob@initech.example")),
						"accounts", List.of(Map.of("Id", "001initech", "Name", "Initech"), Map.of("Id", "001other", "Name", "Other")))));
		IEdoDataService service = EdoTestHelper.dataService();
		EdoTestHelper.load();
		DataServiceTestSupport.smartList(service, tasks -> tasks.stream().anyMatch(t -> t.taskId.equals("sf1")));
		TaskDetailActivity card = DoitTestSupport.openTask("sf1");
		EdoTestHelper.waitFor("the card page", () -> EdoWebTestSupport.sentJavascript(EdoWebdoEngine.getWebView(1)).contains("Initech"));

		// The page the card screen loaded has the Account field whose bridge call is made below, as the page makes it.
		String shown = shadowOf(EdoWebdoEngine.getWebView(1)).getLastLoadedUrl().replace("file:///android_asset/", "");
		try (InputStream in = EdoTestHelper.app().getAssets().open(shown)) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("account.id = 'sfAccount'") && page.contains("edo.call('JSSelectSFAccount', account.id"));
		}
		String expired = UserManager.getInstance().user().salesforceAccount.get("accessToken").toString();
		SocialTestSupport.hosts().refuseToken(expired);
		String created = pickOnPage(card, "Initech", "001initech", list -> SalesforceAccountListActivityTest.createIn(list, "Acme"));
		assertEquals(2, SocialTestSupport.hosts().getSobjects("Account").size());
		assertNotEquals(expired, UserManager.getInstance().user().salesforceAccount.get("accessToken"));
		String acme = SocialTestSupport.hosts().getSobjects("Account").keySet().stream().filter(k -> !k.equals(globex)).findFirst().get();
		assertEquals("edo.selectedSFAccount('sfAccount', 'Acme','" + acme + "');", created);
		String picked = pickOnPage(card, "Acme", acme, list -> {
			ListView rows = list.findViewById(R.id.activity_salesforce_accounts_list);
			EdoTestHelper.waitFor("the accounts", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
			shadowOf(rows).performItemClick(1);
		});
		assertEquals("edo.selectedSFAccount('sfAccount', 'Globex','" + globex + "');", picked);
		assertEquals("edo.cancelSelectSFAccount('sfAccount');", pickOnPage(card, "Globex", globex, Activity::onBackPressed));

		// Do it, as the page hands on the card with the picked account.
		Map<String, Object> task = EdoUtilities.jsonMapper().readValue(EdoUtilities.objToJsonString(DoitTestSupport.stored("sf1")), Map.class);
		((Map<String, Object>) task.get("payload")).put("accounts", List.of(Map.of("Id", globex, "Name", "Globex")));
		EdoWebdoEngine.getWebView(1).performSelector("JSExecuteTask", EdoUtilities.objToJsonString(task),
				"{\"taskId\":\"sf1\",\"taskType\":5494}");
		EdoTestHelper.waitFor("the card's action", () -> EdoTestHelper.server().getExecutedActions().stream()
				.anyMatch(a -> "sf1".equals(a.get("taskId"))));
		JsonNode sent = EdoUtilities.jsonMapper().valueToTree(EdoTestHelper.server().getExecutedActions().stream()
				.filter(a -> "sf1".equals(a.get("taskId"))).findFirst().get());
		assertEquals("scheduleAction", sent.path("kind").asText());
		assertEquals("5775", sent.path("payload").path("taskAction").asText());
		assertEquals(globex, sent.path("payload").path("accounts").path(0).path("Id").asText());
		assertEquals("Globex", sent.path("payload").path("accounts").path(0).path("Name").asText());
	}
}
