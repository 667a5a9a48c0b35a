package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A first launch: the app reports its install and shows the first-time screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void firstLaunchReachesFirstTimeScreenAndReportsInstall() {
		Intent next = StartTestSupport.launch(StartTestSupport.launchIntent());
		assertEquals(FirstTimeStaticActivity.class.getName(), next.getComponent().getClassName());
		EdoTestHelper.waitFor("the install report", () -> !EdoTestHelper.server().getInstallReports().isEmpty());

		FirstTimeStaticActivity first = Robolectric.buildActivity(FirstTimeStaticActivity.class, next).setup().get();
		assertFalse(first.isFinishing());
	}
}
