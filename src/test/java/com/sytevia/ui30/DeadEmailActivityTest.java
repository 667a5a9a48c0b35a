package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Dead e-mail card: the dead addresses are removed, and a contact left with a name only goes too. */
@RunWith(RobolectricTestRunner.class)
public class DeadEmailActivityTest {

	@Test
	public void removeDeletesDeadAddressesAndEmptiedContacts() throws Exception {
		EdoTestHelper.dataService();
		ContactsTestSupport.installAddressBook();
		long ann = ContactsTestSupport.addContact("Ann", "Lee", null, "ann@old-mail.example", null);
		ContentValues second = new ContentValues();
		second.put(Data.RAW_CONTACT_ID, ann);
		second.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		second.put(Email.ADDRESS, "ann.lee@example.com");
		EdoTestHelper.app().getContentResolver().insert(Data.CONTENT_URI, second);
		long bob = ContactsTestSupport.addContact("Bob", "Ray", null, "bob@gone.example", null);
		DeadEmailActivity screen = ContactsTestSupport.openCard(DeadEmailActivity.class, "d1",
				"[{\"taskId\":\"d1\",\"taskType\":5461,"
				+ "\"group\":2,\"state\":4,\"title\":\"Dead e-mails\",\"payload\":{\"contacts\":["
				+ "{\"recordIds\":\"" + ann + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"emails\":[\"ann@old-mail.example\"]},"
				+ "{\"recordIds\":\"" + bob + "\",\"firstName\":\"Bob\",\"lastName\":\"Ray\",\"emails\":[\"bob@gone.example\"]}]}}]");
		EdoTestHelper.waitFor("the dead addresses", () -> screen.selectableCount == 2);
		screen.findViewById(R.id.activity_dead_email_remove_btn).performClick();
		EdoTestHelper.waitFor("the removal", screen::isFinishing);

		assertEquals(Arrays.asList("Ann Lee|ann.lee@example.com"), ContactsTestSupport.liveContacts());
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState("d1"));
	}
}
