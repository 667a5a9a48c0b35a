package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A returning e-mail user logs in again after logging out (the screen Splash and sign-out open). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static LoginActivity open(String loginType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		intent.putExtra("loginType", loginType);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	@Test
	public void returningUserIsPrefilledRefusedAWrongPasswordAndLoggedInWithTheRightOne() {
		AccountTestSupport.logInNewUser("carol@example.com", "Secret123", "Carol");
		EdoTestHelper.load();
		EdoTestHelper.dataService().logoutUser(false, null);

		LoginActivity a = open("17");
		EditText user = (EditText) a.findViewById(R.id.activity_login_username_edit);
		EditText password = (EditText) a.findViewById(R.id.activity_login_password_edit);
		assertEquals("carol@example.com", user.getText().toString());
		assertEquals("Welcome back, Carol!", ((TextView) a.findViewById(R.id.activity_login_welcome_text)).getText().toString());
		EdoTestHelper.waitFor("the data service", () -> a.dataService != null);

		password.setText("Wrong1234");
		a.findViewById(R.id.activity_login_login_btn).performClick();
		assertEquals("Incorrect password", AccountTestSupport.dialogText(a, "alert"));
		assertFalse(UserManager.getInstance().isLogined());

		AccountTestSupport.tapDialogButton(a, "alert", R.id.dialog_layout_alert_button1);
		password.setText("Secret123");
		a.findViewById(R.id.activity_login_login_btn).performClick();
		EdoTestHelper.waitFor("the log-in", () -> UserManager.getInstance().isLogined());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SmartTaskActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("fromLogin", false));
		EdoTestHelper.waitFor("the user's data", () -> "Carol".equals(UserManager.getInstance().getUserInfo(1)));
		EdoTestHelper.load();
	}

	@Test
	public void socialLoginTypeShowsOnlyItsButton() {
		LoginActivity facebook = open("2");
		assertEquals(View.VISIBLE, facebook.findViewById(R.id.activity_login_facebook_btn).getVisibility());
		assertEquals(View.GONE, facebook.findViewById(R.id.activity_login_google_btn).getVisibility());
		assertEquals(View.GONE, facebook.findViewById(R.id.activity_login_sytevia_account_container).getVisibility());
		LoginActivity google = open("21");
		assertEquals(View.GONE, google.findViewById(R.id.activity_login_facebook_btn).getVisibility());
		assertEquals(View.VISIBLE, google.findViewById(R.id.activity_login_google_btn).getVisibility());
	}
}
