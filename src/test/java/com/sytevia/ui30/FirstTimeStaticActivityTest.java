package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A guest starts on the last tutorial page: the device is signed up and the smart list opens. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeStaticActivityTest {

	@Test
	public void guestStartSignsUpTheDeviceAndOpensTheSmartList() {
		FirstTimeStaticActivity activity = Robolectric.buildActivity(FirstTimeStaticActivity.class).setup().get();
		View action = activity.findViewById(R.id.activity_first_time_action_btn);
		EdoTestHelper.waitFor("the data service", action::hasOnClickListeners);

		((ViewPager) activity.findViewById(R.id.activity_first_time_pager)).setCurrentItem(4, false);
		action.performClick();
		EdoTestHelper.waitFor("the smart list", () -> UserManager.getInstance().isLogined());

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		String deviceId = EdoUtilities.getDeviceId();
		assertTrue(EdoTestHelper.server().isTemporary(deviceId));
		assertEquals(deviceId, EdoTestHelper.server().getUserNameForToken(UserManager.getInstance().getEdoAccessToken()));
		assertEquals("0", EdoUtilities.getAcctBackupPref("loginType"));
	}
}
