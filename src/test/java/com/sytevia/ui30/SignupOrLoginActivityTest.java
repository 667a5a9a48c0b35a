package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sytevia.account.FbAuthActivity;
import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The e-mail sign-up (type 1) and log-in (type 2) forms, as FirstTimeStaticActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class SignupOrLoginActivityTest {

	private static SignupOrLoginActivity open(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupOrLoginActivity.class);
		intent.putExtra("type", type);
		SignupOrLoginActivity activity = Robolectric.buildActivity(SignupOrLoginActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the data service", () -> activity.getEdoDataService() != null);
		return activity;
	}

	private static void fillSignup(SignupOrLoginActivity a, String email, String password, String confirm) {
		((EditText) a.findViewById(R.id.fragment_signup_tab_username_first_edit)).setText("Ann");
		((EditText) a.findViewById(R.id.fragment_signup_tab_username_last_edit)).setText("Lee");
		((EditText) a.findViewById(R.id.fragment_signup_tab_email_edit)).setText(email);
		((EditText) a.findViewById(R.id.fragment_signup_tab_password_edit)).setText(password);
		((EditText) a.findViewById(R.id.fragment_signup_tab_password_confirm_edit)).setText(confirm);
	}

	private static String next(SignupOrLoginActivity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void emailSignUpCreatesTheAccountAndAsksForAnEmailConnection() {
		SignupOrLoginActivity a = open(SignupOrLoginActivity.SIGN_UP);
		fillSignup(a, "ann@example.com", "Secret123", "Secret123");
		assertTrue(a.findViewById(R.id.fragment_signup_tab_signup_btn).isEnabled());
		a.findViewById(R.id.fragment_signup_tab_signup_btn).performClick();
		EdoTestHelper.waitFor("the sign-up", a::isFinishing);

		assertEquals(ForceEmailConnActivity.class.getName(), next(a));
		Map<String, Object> user = EdoTestHelper.server().getUser("ann@example.com");
		assertEquals("Ann", user.get("firstName"));
		assertEquals("Lee", user.get("lastName"));
		assertFalse(EdoTestHelper.server().isTemporary("ann@example.com"));
		assertEquals("ann@example.com", UserManager.getInstance().getUserName());
		assertEquals(1, EdoUtilities.getPrefInt("showForceEmailConn"));
		EdoTestHelper.load();
	}

	@Test
	public void weakOrMismatchedPasswordIsRefused() {
		SignupOrLoginActivity a = open(SignupOrLoginActivity.SIGN_UP);
		fillSignup(a, "weak@example.com", "secret123", "secret123");
		a.findViewById(R.id.fragment_signup_tab_signup_btn).performClick();
		assertEquals(a.getString(R.string.password_too_simple), ShadowToast.getTextOfLatestToast());

		fillSignup(a, "weak@example.com", "Secret123", "Secret124");
		a.findViewById(R.id.fragment_signup_tab_signup_btn).performClick();
		assertEquals(a.getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertNull(EdoTestHelper.server().getUser("weak@example.com"));
	}

	@Test
	public void signUpUpgradesTheTemporaryAccount() {
		SignupOrLoginActivity a = open(SignupOrLoginActivity.SIGN_UP);
		final String deviceId = EdoUtilities.getDeviceId();
		new EdoSignupHelper(0).signUp(deviceId, EdoUtilities.Md5(deviceId), null, new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int result, String token, HashMap<String, Object> extras) {
				a.getEdoDataService().newUserLogedin(deviceId, token, false, extras);
			}
		}, true);
		EdoTestHelper.waitFor("the guest", () -> UserManager.getInstance().isTemporaryAccount());
		Object sequenceId = EdoTestHelper.server().getUser(deviceId).get("sequenceId");

		fillSignup(a, "guest@example.com", "Secret123", "Secret123");
		a.findViewById(R.id.fragment_signup_tab_signup_btn).performClick();
		EdoTestHelper.waitFor("the upgrade", a::isFinishing);

		assertEquals(SmartTaskActivity.class.getName(), next(a));
		assertNull(EdoTestHelper.server().getUser(deviceId));
		assertEquals(sequenceId, EdoTestHelper.server().getUser("guest@example.com").get("sequenceId"));
		assertFalse(UserManager.getInstance().isTemporaryAccount());
		EdoTestHelper.load();
	}

	@Test
	public void emailLogInRefusesAWrongPasswordAndLoadsTheUser() {
		AccountTestSupport.createEmailAccount("bob@example.com", "Secret123", "Bob");
		SignupOrLoginActivity a = open(SignupOrLoginActivity.LOGIN);
		((EditText) a.findViewById(R.id.fragment_login_tab_username_edit)).setText("bob@example.com");
		((EditText) a.findViewById(R.id.fragment_login_tab_password_edit)).setText("Wrong1234");
		a.findViewById(R.id.fragment_login_tab_login_btn).performClick();
		assertEquals("Incorrect password", AccountTestSupport.dialogText(a, "alert"));
		AccountTestSupport.tapDialogButton(a, "alert", R.id.dialog_layout_alert_button1);
		assertEquals("", ((EditText) a.findViewById(R.id.fragment_login_tab_password_edit)).getText().toString());

		((EditText) a.findViewById(R.id.fragment_login_tab_password_edit)).setText("Secret123");
		a.findViewById(R.id.fragment_login_tab_login_btn).performClick();
		EdoTestHelper.waitFor("the log-in", a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromLogin", false));
		EdoTestHelper.waitFor("the user's data", () -> "Bob".equals(UserManager.getInstance().getUserInfo(1)));
		EdoTestHelper.load();
	}

	@Test
	public void facebookSignInLogsInWithTheFacebookAccount() {
		SocialTestSupport.hosts().signInAs("facebook", "fay@example.com", "Fay", "Fox");
		SignupOrLoginActivity a = open(SignupOrLoginActivity.LOGIN);
		a.findViewById(R.id.activity_signup_or_login_facebook_btn).performClick();
		Intent fb = shadowOf(a).getNextStartedActivity();
		assertEquals(FbAuthActivity.class.getName(), fb.getComponent().getClassName());
		Robolectric.buildActivity(FbAuthActivity.class, fb).setup();
		EdoTestHelper.waitFor("the sign-in", a::isFinishing);

		assertEquals(SmartTaskActivity.class.getName(), next(a));
		assertTrue(EdoTestHelper.server().getSocialKey("fay@example.com").startsWith("2:"));
		assertEquals("Fay", EdoTestHelper.server().getUser("fay@example.com").get("firstName"));
		assertEquals("2", EdoUtilities.getAcctBackupPref("loginType"));
		EdoTestHelper.load();
	}

	@Test
	public void googleSignInLogsInWithTheGoogleAccount() throws Exception {
		SocialTestSupport.hosts().signInAs("google", "gus@example.com", "Gus", "Gray");
		SignupOrLoginActivity a = open(SignupOrLoginActivity.LOGIN);
		a.findViewById(R.id.activity_signup_or_login_google_btn).performClick();
		SocialTestSupport.signInOnPage();
		EdoTestHelper.waitFor("the sign-in", a::isFinishing);

		assertEquals(SmartTaskActivity.class.getName(), next(a));
		assertTrue(EdoTestHelper.server().getSocialKey("gus@example.com").startsWith("21:"));
		assertEquals("21", EdoUtilities.getAcctBackupPref("loginType"));
		EdoTestHelper.load();
	}
}
