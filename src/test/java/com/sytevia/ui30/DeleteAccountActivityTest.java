package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Delete my account" from the profile: asks for feedback, deletes on the server and locally. */
@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {

	@Test
	public void deletesTheAccountOnTheServerAndLocally() {
		AccountTestSupport.logInNewUser("finn@example.com", "Secret123", "Finn");
		EdoTestHelper.load();

		DeleteAccountActivity a = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
		EdoTestHelper.waitFor("the data service", () -> a.dataService != null);
		a.findViewById(R.id.activity_delete_account_btn).performClick();
		EditText feedback = (EditText) a.findViewById(R.id.activity_del_acct_edit_input);
		assertEquals("Required", String.valueOf(feedback.getError()));

		feedback.setText("Too many cards");
		a.findViewById(R.id.activity_delete_account_btn).performClick();
		AccountTestSupport.tapDialogButton(a, "confirm", R.id.dialog_layout_alert_button1);
		EdoTestHelper.waitFor("the deletion", a::isFinishing);

		assertEquals(FirstTimeStaticActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(EdoTestHelper.server().getUser("finn@example.com"));
		assertNotNull(EdoTestHelper.server().getDeletedAccounts().get(0).get("userName"));
		assertFalse(UserManager.getInstance().isLogined());
	}
}
