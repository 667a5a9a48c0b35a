package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.sytevia.account.AccountUtils;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoConstants;
import com.sytevia.customcontrols.EdoImageButton;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** One cell per provider showing its state, each opening the provider's screen. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsActivityTest {

	@Test
	public void showsEachProviderStateAndOpensItsScreen() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("linked@example.com", "Secret123");
		LinkedAccountsTestSupport.expiredImapAccount(service, "ada@example.com");
		HashMap<String, Object> exchange = new HashMap<>();
		exchange.put("account", "ada@corp.example.com");
		exchange.put("email", "ada@corp.example.com");
		exchange.put("host", "mail.corp.example.com");
		exchange.put("password", "mailpass");
		LinkedAccountsTestSupport.saveAccount(service, 24, exchange, "exchangeAccounts", "ada@corp.example.com");

		LinkedAccountsActivity activity = Robolectric.buildActivity(LinkedAccountsActivity.class,
				new Intent(EdoTestHelper.app(), LinkedAccountsActivity.class)).setup().get();
		EdoTestHelper.waitFor("the accounts", () -> activity.dataService != null);
		GridView grid = activity.gridView;
		assertEquals(EdoConstants.PROVIDERS.length, grid.getAdapter().getCount());
		int imap = Arrays.asList(EdoConstants.PROVIDERS).indexOf("IMAP");
		int exchangeCell = Arrays.asList(EdoConstants.PROVIDERS).indexOf("Exchange");
		int facebook = Arrays.asList(EdoConstants.PROVIDERS).indexOf("Facebook");
		EdoImageButton cell = (EdoImageButton) grid.getAdapter().getView(imap, null, grid);
		assertEquals("imap_connection_expired", cell.getTag());
		assertFalse(((EdoImageView2) cell.getImageView()).getBlackWhite());
		cell = (EdoImageButton) grid.getAdapter().getView(exchangeCell, null, grid);
		assertEquals("exchange_connection", cell.getTag());
		assertFalse(((EdoImageView2) cell.getImageView()).getBlackWhite());
		cell = (EdoImageButton) grid.getAdapter().getView(facebook, null, grid);
		assertEquals("facebook_connection", cell.getTag());
		assertTrue(((EdoImageView2) cell.getImageView()).getBlackWhite());

		grid.performItemClick(cell, imap, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("IMAP", next.getStringExtra(AccountInfoActivity.ACCOUNT_TYPE));
	}

	/** The state the server holds for an account field (a multi-account field's one entry): "1" connected. */
	private static String serverState(String field) {
		Map<?, ?> held = (Map<?, ?>) EdoTestHelper.server().getUser(UserManager.getInstance().getUserName()).get(field);
		if (held != null && !held.containsKey("state") && held.size() == 1)
			held = (Map<?, ?>) held.values().iterator().next();
		return held == null ? null : String.valueOf(held.get("state"));
	}

	@Test
	public void eachWebSignInCellConnectsAndDisconnects() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser("cells@example.com", "Secret123");
		EdoTestHelper.load();
		LinkedAccountsActivity grid = Robolectric.buildActivity(LinkedAccountsActivity.class,
				new Intent(EdoTestHelper.app(), LinkedAccountsActivity.class)).setup().get();
		EdoTestHelper.waitFor("the accounts", () -> grid.dataService != null);
		String[][] cells = {{"Twitter", "twitterAccount"}, {"LinkedIn", "linkedInAccount"}, {"Google", "googleAccount"},
				{"Yahoo", "yahooAccounts"}, {"Dropbox", "dropboxAccount"}, {"Evernote", "evernoteAccount"},
				{"Box", "boxAccount"}, {"Salesforce", "salesforceAccount"}, {"Instagram", "instagramAccount"}};
		for (String[] cell : cells) {
			int type = AccountUtils.getProviderType(cell[0]);
			SocialTestSupport.hosts().signInAs(cell[0].toLowerCase(Locale.US), "ada@" + cell[0].toLowerCase(Locale.US) + ".example", "Ada", "Byron");
			int index = Arrays.asList(EdoConstants.PROVIDERS).indexOf(cell[0]);
			grid.gridView.performItemClick(grid.gridView.getAdapter().getView(index, null, grid.gridView), index, 0);
			AccountInfoActivity info = SocialTestSupport.connectOn(StartTestSupport.nextScreen(grid));
			LinkedAccountsTestSupport.storedOnServer(cell[0] + " saved here and on the server", () -> service.getConnectionState(type) == 1
					&& "1".equals(serverState(cell[1])));

			if (AccountUtils.isMultiConnectionAccount(cell[0])) {
				ViewGroup list = info.findViewById(R.id.activity_account_info_connected_account_list);
				EdoTestHelper.waitFor("the " + cell[0] + " row", () -> list.getChildCount() == 1);
				list.getChildAt(0).performClick();
				ListView actions = AccountTestSupport.dialog(info, "actionSheet").getView().findViewById(R.id.dialog_layout_action_sheet_list);
				actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
			} else {
				View delete = info.findViewById(R.id.activity_account_info_delete_btn);
				EdoTestHelper.waitFor("the " + cell[0] + " delete button", () -> delete.getVisibility() == View.VISIBLE);
				delete.performClick();
			}
			AccountTestSupport.tapDialogButton(info, "confirm", R.id.dialog_layout_alert_button1);
			LinkedAccountsTestSupport.storedOnServer(cell[0] + " removed here and on the server", () -> service.getConnectionState(type) != 1
					&& !"1".equals(serverState(cell[1])));
		}
	}
}
