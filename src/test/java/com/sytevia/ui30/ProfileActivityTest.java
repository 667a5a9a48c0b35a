package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile screen (from the account settings): edit and save the user's details, sign out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	@Test
	public void savesTheEditedProfileAndSignsOut() {
		AccountTestSupport.logInNewUser("eve@example.com", "Secret123", "Eve");
		EdoTestHelper.load();
		String token = UserManager.getInstance().getEdoAccessToken();

		ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		EdoTestHelper.waitFor("the profile", () -> a.firstNameView != null);
		assertEquals("Eve", a.firstNameView.getText().toString());
		assertEquals("Tester", a.lastNameView.getText().toString());

		a.firstNameView.requestFocus();
		a.firstNameView.setText("Evelyn");
		a.phoneView.requestFocus();
		((EditText) a.phoneView).setText("555 0100");
		a.findViewById(R.id.common_title_right_txt).performClick();
		assertEquals("Evelyn", UserManager.getInstance().getUserInfo(1));
		assertEquals("555 0100", UserManager.getInstance().getUserInfo(3));
		EdoTestHelper.waitFor("the stored profile",
				() -> "Evelyn".equals(EdoTestHelper.server().getUser("eve@example.com").get("firstName")));

		a.findViewById(R.id.activity_profile_sign_out_btn).performClick();
		AccountTestSupport.tapDialogButton(a, "confirm", R.id.dialog_layout_alert_button1);
		EdoTestHelper.waitFor("the sign-out", a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("17", next.getStringExtra("loginType"));
		assertNull(EdoTestHelper.server().getUserNameForToken(token));
		assertFalse(UserManager.getInstance().isLogined());
	}
}
