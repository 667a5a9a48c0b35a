package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.sytevia.account.UserManager;
import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.billing.util.IabHelper;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoReporting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The premium plan page: a monthly plan offers Samsung or Google Play; only a paid, signed purchase upgrades the user. */
@RunWith(RobolectricTestRunner.class)
public class PremiumWebActivityTest {

	private static final String USER = "plan@example.com";

	static PremiumWebActivity screen() {
		final PremiumWebActivity activity = Robolectric.buildActivity(PremiumWebActivity.class,
				new Intent(EdoTestHelper.app(), PremiumWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the plan page", () -> activity.url != null);
		return activity;
	}

	private static int accessType() {
		return ((Number) EdoTestHelper.server().getUser(USER).get("accessType")).intValue();
	}

	@Test
	public void unpaidLeavesTheUserFreeAndPaidMakesThemPremium() throws Exception {
		RecipesTestSupport.loginNewUser(USER, "Secret123");
		EdoTestHelper.waitFor("the user's data", () -> "Ada".equals(UserManager.getInstance().getUserInfo(1)));
		PremiumWebActivity activity = screen();
		assertTrue(activity.url, activity.url.contains("/edong/html/premium-3.6.html?osType=android"));
		assertTrue(activity.url, activity.url.contains("&accessType=0&firstName=Ada&lastName=Lovelace"));

		// Monthly: the user picks Google Play, and leaves the store without paying.
		activity.JSPurchase("edo_premium_monthly", "1");
		BillingTestSupport.pickOption(activity, 1);
		EdoTestHelper.waitFor("the store's answer", () -> ShadowToast.getLatestToast() != null);
		assertEquals("User canceled.", ShadowToast.getTextOfLatestToast());

		// Monthly again, from the screen opened again: Samsung has nothing to sell.
		ShadowToast.reset();
		activity = screen();
		activity.JSPurchase("edo_premium_monthly", "1");
		BillingTestSupport.pickOption(activity, 0);
		EdoTestHelper.waitFor("Samsung's answer", () -> ShadowToast.getLatestToast() != null);
		assertEquals(0, accessType());
		assertTrue(EdoTestHelper.server().getPurchases().isEmpty());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("congratulations"));

		// A purchase whose signature the app cannot check (no store key set) is refused, even with
		// a receipt the server would take.
		ShadowToast.reset();
		String json = BillingTestSupport.purchaseJson("edo_premium_annual_01", "play-unsigned", USER);
		BillingTestSupport.useTestKey();
		String signature = BillingTestSupport.sign(json);
		System.clearProperty("edo.key.billingPubKey");
		IabHelper.setTestPurchase(json, signature);
		EdoTestHelper.server().acceptReceipt("play-unsigned");
		screen().JSPurchase("edo_premium_annual_01", "1");
		EdoTestHelper.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Oops! Purchase failed!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, accessType());

		// Annual, paid on Google Play: the server upgrades the user and the congratulations show.
		BillingTestSupport.paidOnPlay("edo_premium_annual_01", "play-token-1", USER);
		final PremiumWebActivity paid = screen();
		paid.JSPurchase("edo_premium_annual_01", "1");
		EdoTestHelper.waitFor("the congratulations",
				() -> paid.getSupportFragmentManager().findFragmentByTag("congratulations") != null);
		assertEquals(1, accessType());
		assertEquals("play-token-1", EdoTestHelper.server().getPurchases().get(0).get("receiptId"));
		// Reported as the annual plan at its price.
		assertEquals("PremiumAnnual", EdoReporting.getPlanBySku("edo_premium_annual_01"));
		assertEquals(49.99, EdoReporting.getPriceBySku("edo_premium_annual_01"), 0);

		DialogFragment congrats = (DialogFragment) paid.getSupportFragmentManager().findFragmentByTag("congratulations");
		congrats.getDialog().findViewById(R.id.fragment_premium_congratulations_btn).performClick();
		Intent next = StartTestSupport.nextScreen(paid);
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("from_premium", false));
	}
}
