package com.sytevia.ui30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The congratulations dialog: its layout follows type and sku, and leaving it by back still goes on as OK. */
@RunWith(RobolectricTestRunner.class)
public class EdoPremiumCongratulationsFragmentTest {

	@Test
	public void businessLayoutAndBackCountsAsOk() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final int[] which = {0};
		EdoPremiumCongratulationsFragment fragment = new EdoPremiumCongratulationsFragment();
		Bundle args = new Bundle();
		args.putInt("type", 2);
		fragment.setArguments(args);
		fragment.setCallback((dialog, w) -> which[0] = w);
		fragment.show(activity.getSupportFragmentManager(), "congratulations");
		EdoTestHelper.waitFor("the dialog", () -> fragment.getDialog() != null);
		assertNotNull(fragment.getDialog().findViewById(R.id.fragment_business_congratulations_btn));
		assertNull(fragment.getDialog().findViewById(R.id.fragment_premium_congratulations_btn));

		fragment.getDialog().onBackPressed();
		EdoTestHelper.waitFor("the callback", () -> which[0] != 0);
		assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
	}
}
