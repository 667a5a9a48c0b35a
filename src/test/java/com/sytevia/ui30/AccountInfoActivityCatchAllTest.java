package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The catch-all choice on a connected mail account: an in-app item bought for that account. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityCatchAllTest {

	@SuppressWarnings("unchecked")
	@Test
	public void catchAllChoiceBuysTheItemForTheAccount() throws Exception {
		IEdoDataService service = BillingTestSupport.loginWithGmail("info@example.com");

		final AccountInfoActivity activity = Robolectric.buildActivity(AccountInfoActivity.class,
				new Intent(EdoTestHelper.app(), AccountInfoActivity.class).putExtra(AccountInfoActivity.ACCOUNT_ID, 21)).setup().get();
		final ViewGroup rows = activity.findViewById(R.id.activity_account_info_connected_account_list);
		EdoTestHelper.waitFor("the connected account", () -> rows.getChildCount() == 1);

		BillingTestSupport.paidOnPlay("flashback_01", "play-info-1", "info@example.com");
		rows.getChildAt(0).performClick();
		BillingTestSupport.pickOption(activity, 1); // Catch All Contacts
		EdoTestHelper.waitFor("the store choice", () -> activity.getSupportFragmentManager().findFragmentByTag("actionSheet") != null
				&& ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("actionSheet")).getArguments()
						.getString("title").startsWith("Choose"));
		BillingTestSupport.pickOption(activity, 1); // Google Play
		EdoTestHelper.waitFor("the congratulations",
				() -> activity.getSupportFragmentManager().findFragmentByTag("congratulations") != null);
		DialogFragment congrats = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("congratulations");
		assertNotNull(congrats.getDialog().findViewById(R.id.fragment_flashback_congratulations_btn));
		assertEquals("play-info-1", EdoTestHelper.server().getPurchases().get(0).get("receiptId"));
		assertEquals("1", ((Map<String, Object>) service.getConnection(21).get("ada@gmail.com")).get("catchAllType"));
	}
}
