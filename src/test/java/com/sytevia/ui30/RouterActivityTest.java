package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A sytevia:// link opened while logged in routes to the screen it names, its query as extras. */
@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {

	@Test
	public void deepLinkOpensItsScreen() throws Exception {
		StartTestSupport.createAccount("cy@example.com", "secret3", "Cy");
		StartTestSupport.logIn("cy@example.com", "secret3");

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sytevia://reminders?fromLink=true"));
		assertEquals(RouterActivity.class.getName(),
				EdoTestHelper.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		RouterActivity router = Robolectric.buildActivity(RouterActivity.class, link).setup().get();

		Intent next = StartTestSupport.nextScreen(router);
		assertEquals(RemindersActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromLink", false));
		assertTrue(router.isFinishing());
		Robolectric.buildActivity(RemindersActivity.class, next).setup();
	}

	@Test
	public void linkToNoScreenKeepsTheRouterUp() throws Exception {
		StartTestSupport.createAccount("eve@example.com", "secret5", "Eve");
		StartTestSupport.logIn("eve@example.com", "secret5");

		// The router's wait for the start runs at once (the service is bound), so its answer is known after setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RouterActivity router = Robolectric.buildActivity(RouterActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("sytevia://nosuchpage"))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(router).getNextStartedActivity());
		assertFalse(router.isFinishing());
	}
}
