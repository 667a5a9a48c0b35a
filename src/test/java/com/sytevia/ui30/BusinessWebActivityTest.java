package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The business plan page opened for a business feature: a paid annual plan makes the user a business user. */
@RunWith(RobolectricTestRunner.class)
public class BusinessWebActivityTest {

	@Test
	public void paidBusinessPlanUpgradesTheUserAndReturnsOk() throws Exception {
		RecipesTestSupport.loginNewUser("boss@example.com", "Secret123");
		// As a card's JSStartPremiumFlow opens it for feature 101.
		Intent intent = new Intent(EdoTestHelper.app(), BusinessWebActivity.class)
				.putExtra(BusinessWebActivity.FEATURE_ID, "101").putExtra(BusinessWebActivity.IS_ACTIVITY_RESULT, true);
		final BusinessWebActivity activity = Robolectric.buildActivity(BusinessWebActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the plan page", () -> activity.url != null);
		assertTrue(activity.url, activity.url.startsWith("file:///android_asset/edong/html/business.html?osType=android"));
		assertTrue(activity.url, activity.url.contains("&featureId=101&"));

		BillingTestSupport.paidOnPlay("edo_business_annual", "play-business-1", "boss@example.com");
		activity.performSelector("JSPurchase:", "edo_business_annual", "101");
		EdoTestHelper.waitFor("the congratulations",
				() -> activity.getSupportFragmentManager().findFragmentByTag("congratulations") != null);
		assertEquals(2, ((Number) EdoTestHelper.server().getUser("boss@example.com").get("accessType")).intValue());

		DialogFragment congrats = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("congratulations");
		congrats.getDialog().findViewById(R.id.fragment_business_congratulations_btn).performClick();
		EdoTestHelper.waitFor("the screen to close", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
