package com.sytevia.contact;

import static org.junit.Assert.assertEquals;

import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Local discovery of contacts: the address book goes to the contact storage and duplicates become cards. */
@RunWith(RobolectricTestRunner.class)
public class EdoContactDiscoveryTest {

	@Test
	public void changedContactsAreUploadedAndDuplicatesBecomeAMergeCard() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, "Acme");
		ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", "Acme");
		ContactsTestSupport.addContact("Bob", "Ray", "555-0202", null, null);

		ContactsTestSupport.signUpGuest();
		EdoTestHelper.discover(1, "a merge card", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7) == 1);

		String user = UserManager.getInstance().getUserName();
		assertEquals(3, EdoTestHelper.server().getContacts(user).size());
		List<Task> cards = EdoSmartTaskDAL.getInstance().getSmartTaskByType(7, 10);
		assertEquals("2 duplicates found", cards.get(0).subTitle);
	}
}
