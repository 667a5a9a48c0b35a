package com.sytevia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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

/** A subscription the server could not take is kept and sent again after the next load of the app. */
@RunWith(RobolectricTestRunner.class)
public class EdoPurchaseRetryTest {

	private static final String USER = "retry@example.com";

	private static int accessType() {
		return ((Number) EdoTestHelper.server().getUser(USER).get("accessType")).intValue();
	}

	@Test
	public void refusedSubscriptionIsSentAgainOnTheNextLoad() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser(USER, "Secret123");
		EdoTestHelper.waitFor("the user's data", () -> "Ada".equals(service.getUserInfo(1)));
		EdoTestHelper.load();
		// Paid on Play, but the server does not know the receipt yet.
		BillingTestSupport.onPlay("edo_premium_annual_01", "play-late-2", USER);

		final PremiumWebActivity activity = Robolectric.buildActivity(PremiumWebActivity.class,
				new Intent(EdoTestHelper.app(), PremiumWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the screen", () -> activity.getSupportFragmentManager().findFragmentByTag("loading") != null);
		activity.JSPurchase("edo_premium_annual_01", "1");
		EdoTestHelper.waitFor("the server's answer", () -> ShadowToast.getLatestToast() != null);
		assertEquals("The receipt was not issued by a billing service", ShadowToast.getTextOfLatestToast());
		assertEquals(0, accessType());
		assertNotNull(EdoUtilities.getPref("pendingSubscriptions"));

		// The billing service's receipt reaches the server; the next load (no retry made within the
		// last minute) sends the purchase again.
		EdoTestHelper.server().acceptReceipt("play-late-2");
		service.loadApplication(0, null);
		EdoTestHelper.waitFor("the upgrade", () -> accessType() == 1);
		EdoTestHelper.waitFor("the pending purchase to go", () -> EdoUtilities.getPref("pendingSubscriptions") == null);
		assertEquals(1, EdoTestHelper.server().getPurchases().size());
		assertTrue(EdoUtilities.getPrefLong("lastCheckPurchase") > 0);
	}
}
