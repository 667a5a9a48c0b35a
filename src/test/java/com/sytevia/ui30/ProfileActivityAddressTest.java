package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The profile's home address is checked with the geocoder (its stand-in) and the confirmed answer is stored. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityAddressTest {

	@Test
	public void theHomeAddressIsCheckedAndTheConfirmedAnswerStored() {
		AccountTestSupport.logInNewUser("ada@example.com", "Secret123", "Ada");
		EdoTestHelper.load();
		ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		EdoTestHelper.waitFor("the profile", () -> a.homeAddressView != null);

		a.homeAddressView.getChildAt(0).performClick();
		((EditText) a.homeAddressView.getChildAt(1)).setText("1 University Ave, Palo Alto");
		a.findViewById(R.id.common_title_right_txt).performClick();
		assertEquals("Confirm that your home address is 1 University Ave, Palo Alto, CA, USA?",
				AccountTestSupport.dialogText(a, "confirm"));
		AccountTestSupport.tapDialogButton(a, "confirm", R.id.dialog_layout_alert_button1);

		assertEquals("1 University Ave, Palo Alto, CA, USA", a.homeAddressView.getText());
		assertEquals("1 University Ave, Palo Alto, CA, USA", UserManager.getInstance().getUserInfo(5));
		HashMap<String, Object> home = UserManager.getInstance().getRegion("com.sytevia.location.home");
		assertEquals("37.4419", home.get("latitude"));
		assertEquals("-122.143", home.get("longitude"));
		EdoTestHelper.waitFor("the stored address", () -> String.valueOf(EdoTestHelper.server().getUser("ada@example.com")
				.get("regionMap")).contains("address=1 University Ave, Palo Alto, CA, USA"));
	}
}
