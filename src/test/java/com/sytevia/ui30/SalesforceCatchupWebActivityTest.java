package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Catch All Salesforce Contacts: needs Salesforce connected; bought on Samsung for a mail account. */
@RunWith(RobolectricTestRunner.class)
public class SalesforceCatchupWebActivityTest {

	private static SalesforceCatchupWebActivity open() {
		final SalesforceCatchupWebActivity activity = Robolectric.buildActivity(SalesforceCatchupWebActivity.class,
				new Intent(EdoTestHelper.app(), SalesforceCatchupWebActivity.class)).setup().get();
		EdoTestHelper.waitFor("the page", () -> activity.url != null);
		return activity;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void paidOnSamsungMarksTheMailAccountForSalesforce() throws Exception {
		IEdoDataService service = BillingTestSupport.loginWithGmail("sf@example.com");

		// Without Salesforce the user is asked to connect it first.
		SalesforceCatchupWebActivity first = open();
		EdoTestHelper.waitFor("the prompt", () -> first.getSupportFragmentManager().findFragmentByTag("confirm") != null);

		HashMap<String, Object> salesforce = new HashMap<>();
		salesforce.put("accessToken", "sf-token");
		salesforce.put("instance_url", "https://sf.example.com");
		service.addAccount(30, salesforce);
		final SalesforceCatchupWebActivity activity = open();
		EdoTestHelper.waitFor("the mail accounts", () -> "ada@gmail.com".equals(activity.selectedAccountName));

		SamsungIapHelper.setTestPurchase("{\"mItemId\":\"sf_flashback_01\",\"mPaymentId\":\"pay-1\",\"mPurchaseId\":\"sm-1\",\"mVerifyUrl\":\"https://iap.example.com/verify\"}");
		EdoTestHelper.server().acceptReceipt("sm-1");
		activity.JSPurchase("sf_flashback_01");
		BillingTestSupport.clickInDialog(activity, "alert", R.id.dialog_layout_alert_button1);
		BillingTestSupport.pickOption(activity, 0);
		EdoTestHelper.waitFor("the congratulations",
				() -> activity.getSupportFragmentManager().findFragmentByTag("congratulations") != null);
		DialogFragment congrats = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("congratulations");
		assertNotNull(congrats.getDialog().findViewById(R.id.fragment_sf_flashback_congratulations_btn));

		Map<String, Object> bought = EdoTestHelper.server().getPurchases().get(0);
		assertEquals("2", bought.get("storeId"));
		assertEquals("sf_flashback_01", bought.get("productId"));
		assertTrue(((Map<String, Object>) ((Map<String, Object>) bought.get("payload")).get("emailAccounts")).containsKey("ada@gmail.com"));
		assertEquals("1", ((Map<String, Object>) service.getConnection(21).get("ada@gmail.com")).get("catchAllTypeSf"));
	}
}
