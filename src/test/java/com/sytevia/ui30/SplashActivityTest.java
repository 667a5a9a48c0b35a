package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.animation.AnimationUtils;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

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

	@Test
	public void launchAfterLogOutOpensLogInWithTheLastLoginType() throws Exception {
		StartTestSupport.createAccount("dee@example.com", "secret4", "Dee");
		StartTestSupport.logIn("dee@example.com", "secret4");
		final Object[] loggedOut = {null};
		EdoTestHelper.load();
		EdoTestHelper.dataService().logoutUser(false, new IEdoDataCallback() {
			@Override
			public void callback(int result, Object data) {
				loggedOut[0] = result;
			}
		});
		EdoTestHelper.waitFor("the log-out", () -> loggedOut[0] != null);
		assertEquals(0, loggedOut[0]);

		Intent next = StartTestSupport.launch(StartTestSupport.launchIntent());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("17", next.getStringExtra("loginType"));
		assertFalse(Robolectric.buildActivity(LoginActivity.class, next).setup().get().isFinishing());
	}

	@Test
	public void firstLaunchOnNote4ShowsCongratsThenFirstTimeScreen() {
		ShadowBuild.setModel("SM-N910V");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, StartTestSupport.launchIntent()).setup().get();
		EdoTestHelper.waitFor("the congratulations", () -> splash.findViewById(R.id.activity_splash_congrats_got_it_btn) != null);
		assertTrue(splash.findViewById(R.id.activity_splash_congrates_container).isShown());
		// The shutdown route's animation loads too (that route ends the process, so it is not run here).
		AnimationUtils.loadAnimation(splash, R.anim.tv_off);

		splash.findViewById(R.id.activity_splash_congrats_got_it_btn).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(FirstTimeStaticActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("false", EdoUtilities.getPref("newUserGuideCongrats"));
	}
}
