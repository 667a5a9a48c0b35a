package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import com.sytevia.account.UserManager;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contacts added in 30 days: the contacts a found-contacts card added are listed. */
@RunWith(RobolectricTestRunner.class)
public class ContactAddedActivityTest {

	@Test
	public void addedContactsAreListed() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.signUpGuest();
		ContactBatchAddActivity card = ContactsTestSupport.openCard(ContactBatchAddActivity.class, "b1",
				"[{\"taskId\":\"b1\",\"taskType\":5455,"
				+ "\"group\":2,\"state\":4,\"title\":\"Add 1 contact\",\"payload\":{\"contacts\":["
				+ "{\"firstName\":\"Carol\",\"lastName\":\"King\",\"phones\":{\"mobile\":\"555-0404\"}}]}}]");
		EdoTestHelper.waitFor("the found contacts", () -> card.footerButton != null);
		card.footerButton.performClick();
		String user = UserManager.getInstance().getUserName();
		EdoTestHelper.waitFor("the done card on the server", () -> EdoTestHelper.server().getTasks(user).stream()
				.anyMatch(t -> "b1".equals(t.get("taskId")) && "6".equals(String.valueOf(t.get("state")))));

		ContactAddedActivity screen = Robolectric.buildActivity(ContactAddedActivity.class).setup().get();
		EdoTestHelper.waitFor("the added contacts", () -> screen.contactAdapter.getCount() == 1);
		android.view.View row = screen.contactAdapter.getView(0, null, new android.widget.ListView(screen));
		assertEquals("Carol King", ((android.widget.TextView) row.findViewById(R.id.item_contact_added_title)).getText().toString());
	}
}
