package com.sytevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.ui30.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app as the launcher does (with the replacement server),
 * follows it to the screen it reaches and prints that screen and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Activity screen = Robolectric.buildActivity(SplashActivity.class, StartTestSupport.launchIntent()).setup().get();
		Intent next = StartTestSupport.nextScreen(screen);
		for (int i = 0; next != null && i < 5; i++) {
			screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
			EdoTestHelper.waitFor("the screen", () -> true);
			next = shadowOf(screen).getNextStartedActivity();
		}
		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
		texts(screen.getWindow().getDecorView(), out);
		System.out.print(out);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
