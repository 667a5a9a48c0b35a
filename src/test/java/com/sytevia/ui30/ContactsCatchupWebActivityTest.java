package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Catch All Contacts for a mail account: an in-app item, verified by the server before it is consumed. */
@RunWith(RobolectricTestRunner.class)
public class ContactsCatchupWebActivityTest {

	/** With ada@gmail.com connected, opens Catch All Contacts and buys flashback_01 on Google Play for it. */
	public static ContactsCatchupWebActivity buyForGmail() {
		final ContactsCatchupWebActivity activity = Robolectric.buildActivity(ContactsCatchupWebActivity.class,
				new Intent(EdoTestHelper.app(), ContactsCatchupWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the mail accounts", () -> "ada@gmail.com".equals(activity.selectedAccountName));
		assertTrue(activity.url, activity.url.contains("/edong/html/contactCatchAll-3.6.html?osType=android"));

		activity.JSPurchase("flashback_01");
		BillingTestSupport.clickInDialog(activity, "alert", R.id.dialog_layout_alert_button1);
		BillingTestSupport.pickOption(activity, 1);
		return activity;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void paidCatchAllIsVerifiedThenMarksTheMailAccount() throws Exception {
		IEdoDataService service = BillingTestSupport.loginWithGmail("catch@example.com");
		BillingTestSupport.paidOnPlay("flashback_01", "play-catchall-1", "catch@example.com");
		final ContactsCatchupWebActivity activity = buyForGmail();
		EdoTestHelper.waitFor("the congratulations",
				() -> activity.getSupportFragmentManager().findFragmentByTag("congratulations") != null);

		Map<String, Object> bought = EdoTestHelper.server().getPurchases().get(0);
		assertEquals("inapp", bought.get("kind"));
		assertEquals("play-catchall-1", bought.get("receiptId"));
		Map<String, Object> payload = (Map<String, Object>) bought.get("payload");
		assertEquals(12, ((Number) payload.get("flashbackMonths")).intValue());
		assertTrue(((Map<String, Object>) payload.get("emailAccounts")).containsKey("ada@gmail.com"));
		assertEquals("1", ((Map<String, Object>) service.getConnection(21).get("ada@gmail.com")).get("catchAllType"));
		// Consumed after the server's yes: nothing is left to retry.
		assertEquals(null, EdoUtilities.getPref("pendingConsumes1"));
	}
}
