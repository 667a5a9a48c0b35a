package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.sytevia.common.EdoConstants;
import com.sytevia.customcontrols.EdoImageButton;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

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
}
