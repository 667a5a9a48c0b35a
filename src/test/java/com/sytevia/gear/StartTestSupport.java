package com.sytevia.gear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.ui30.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The app's start as a user meets it: an account on the server, the app's own log-in, the launcher's intent. */
public final class StartTestSupport {

	private StartTestSupport() {
	}

	/** An e-mail account made through the server's own create-account endpoint. */
	public static void createAccount(String userName, String password, String firstName) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(EdoEnvironment.getServerUrl() + "/authentication/createAccount")
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(("{\"userName\":\"" + userName + "\",\"password\":\"" + password
				+ "\",\"connectionId\":\"17\",\"firstName\":\"" + firstName + "\"}").getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(reply, 0, com.sytevia.utils.EdoUtilities.jsonMapper().readTree(reply).path("code").asInt());
		}
	}

	/** Logs in as LoginActivity does: EdoUserAuthHelper.login, then the data service takes the new user. */
	public static void logIn(String userName, String password) {
		EdoTestHelper.logIn("the log-in", true,
				c -> EdoUserAuthHelper.login(userName, password, c, EdoUserAuthHelper.ACCT_TYPE_EMAIL, null, true));
	}

	/** The launcher's intent for the app. */
	public static Intent launchIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(EdoTestHelper.app(), SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Starts SplashActivity as a launch does and returns the intent of the screen it routes to. */
	public static Intent launch(Intent intent) {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		return nextScreen(splash.get());
	}

	public static Intent nextScreen(final Activity from) {
		EdoTestHelper.waitFor("the next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}
}
