package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.sytevia.account.UserManager;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** E-mail my contact list: the backed-up contacts are sent to the confirmed address. */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestActivityTest {

	@Test
	public void confirmedAddressGetsTheBackedUpList() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, null);
		ContactsTestSupport.addContact("Bob", "Ray", "555-0202", null, null);
		ContactsTestSupport.signUpGuest();
		String user = UserManager.getInstance().getUserName();
		EdoTestHelper.discover(1, "the backup", () -> EdoTestHelper.server().getContacts(user).size() == 2);

		ContactRequestActivity screen = Robolectric.buildActivity(ContactRequestActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.activity_contact_request_email_edit)).setText("me@example.com");
		screen.findViewById(R.id.activity_contact_request_send_btn).performClick();
		ContactsTestSupport.confirmDialog(screen);
		EdoTestHelper.waitFor("the request", screen::isFinishing);

		assertEquals(screen.getString(R.string.success), ShadowToast.getTextOfLatestToast());
		Map<String, Object> sent = EdoTestHelper.server().getExecutedActions().get(0);
		assertEquals("emailContactsList", sent.get("kind"));
		assertEquals("me@example.com", sent.get("email"));
		assertEquals(2, ((Number) sent.get("contactCount")).intValue());
	}
}
