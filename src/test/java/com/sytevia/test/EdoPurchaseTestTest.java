package com.sytevia.test;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The purchase test screen's Play flow (EdoPurchaseTest): a subscription and a Catch All item, each taken by the server. */
@RunWith(RobolectricTestRunner.class)
public class EdoPurchaseTestTest {

	@Test
	public void testScreenBuysASubscriptionAndACatchAllItem() throws Exception {
		IEdoDataService service = BillingTestSupport.loginWithGmail("tester@example.com");
		TestPurchaseActivity activity = Robolectric.buildActivity(TestPurchaseActivity.class,
				new Intent(EdoTestHelper.app(), TestPurchaseActivity.class)).setup().get();
		ListView rows = activity.findViewById(R.id.list_view);

		BillingTestSupport.paidOnPlay("edo_premium_annual_01", "play-test-1", "tester@example.com");
		rows.performItemClick(null, 1, 1); // Buy Premium Annually
		EdoTestHelper.waitFor("the upgrade",
				() -> ((Number) EdoTestHelper.server().getUser("tester@example.com").get("accessType")).intValue() == 1);
		assertEquals("play-test-1", EdoTestHelper.server().getPurchases().get(0).get("receiptId"));

		BillingTestSupport.paidOnPlay("flashback_01", "play-test-2", "tester@example.com");
		rows.performItemClick(null, 9, 9); // Buy for Catch All Contacts
		EdoTestHelper.waitFor("the verified item", () -> EdoTestHelper.server().getPurchases().size() == 2);
		// Consumed after the server's yes; the saved payload goes with it.
		EdoTestHelper.waitFor("the consumed item", () -> EdoUtilities.getPref("flashback_01") == null);
		List<Map<String, Object>> purchases = EdoTestHelper.server().getPurchases();
		assertEquals("play-test-2", purchases.get(1).get("receiptId"));
		assertEquals("inapp", purchases.get(1).get("kind"));
	}
}
