package com.sytevia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.ui30.ContactsCatchupWebActivity;
import com.sytevia.ui30.ContactsCatchupWebActivityTest;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** An in-app item the server refused stays owned; the inventory query verifies it later with the payload saved at purchase. */
@RunWith(RobolectricTestRunner.class)
public class EdoPurchaseQueryTest {

	@SuppressWarnings("unchecked")
	@Test
	public void ownedItemIsVerifiedWithTheSavedPayload() throws Exception {
		BillingTestSupport.loginWithGmail("owned@example.com");
		BillingTestSupport.onPlay("flashback_01", "play-owned-1", "owned@example.com");
		// The server does not know the receipt yet: the user is told, and the item is not consumed.
		final ContactsCatchupWebActivity activity = ContactsCatchupWebActivityTest.buyForGmail();
		EdoTestHelper.waitFor("the server's refusal", () -> activity.getSupportFragmentManager().findFragmentByTag("alert") != null);
		assertTrue(EdoTestHelper.server().getPurchases().isEmpty());
		assertNotNull(EdoUtilities.getPref("flashback_01"));

		EdoTestHelper.server().acceptReceipt("play-owned-1");
		final Integer[] done = {null};
		new EdoPurchaseQuery(EdoTestHelper.app(), "owned@example.com", 0).query(0, (req, code, msg, extras) -> done[0] = code);
		EdoTestHelper.waitFor("the inventory check", () -> done[0] != null);
		Map<String, Object> bought = EdoTestHelper.server().getPurchases().get(0);
		assertEquals("play-owned-1", bought.get("receiptId"));
		Map<String, Object> payload = (Map<String, Object>) bought.get("payload");
		assertEquals(12, ((Number) payload.get("flashbackMonths")).intValue());
		assertTrue(((Map<String, Object>) payload.get("emailAccounts")).containsKey("ada@gmail.com"));
	}
}
