package com.sytevia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A Samsung subscription the server refused is kept for retries, and dropped once it is older than 3 days. */
@RunWith(RobolectricTestRunner.class)
public class EdoPurchaseRetrySmTest {

	private static final String USER = "samsung@example.com";

	@Test
	public void refusedSamsungSubscriptionIsDroppedAfterThreeDays() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser(USER, "Secret123");
		EdoTestHelper.waitFor("the user's data", () -> "Ada".equals(service.getUserInfo(1)));
		EdoTestHelper.load();
		SamsungIapHelper.setTestPurchase("{\"mItemId\":\"edo_premium_monthly\",\"mPaymentId\":\"pay-9\",\"mPurchaseId\":\"sm-late-9\",\"mVerifyUrl\":\"https://iap.example.com/verify\"}");

		final PremiumWebActivity activity = Robolectric.buildActivity(PremiumWebActivity.class,
				new Intent(EdoTestHelper.app(), PremiumWebActivity.class)).setup().get();
		activity.JSPurchase("edo_premium_monthly", "1");
		BillingTestSupport.pickOption(activity, 0);
		EdoTestHelper.waitFor("the server's answer", () -> ShadowToast.getLatestToast() != null);
		assertEquals("The receipt was not issued by a billing service", ShadowToast.getTextOfLatestToast());
		assertNotNull(EdoUtilities.getPref("pendingSubscriptions2"));

		// Three days and a second later (the purchase's date moved back), the next load drops it
		// without sending it.
		EdoTestHelper.server().acceptReceipt("sm-late-9");
		EdoUtilities.setPrefLong("pendingSubsDate2", EdoUtilities.getPrefLong("pendingSubsDate2") - EdoPurchaseRetryGo.RETRY_DURATION - 1);
		EdoTestHelper.load();
		EdoTestHelper.waitFor("the retry check", () -> EdoUtilities.getPref("pendingSubscriptions2") == null);
		assertEquals(0, EdoUtilities.getPrefLong("pendingSubsDate2"));
		assertTrue(EdoTestHelper.server().getPurchases().isEmpty());
		assertEquals(0, ((Number) EdoTestHelper.server().getUser(USER).get("accessType")).intValue());
	}
}
