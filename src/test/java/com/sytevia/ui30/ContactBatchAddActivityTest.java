package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Found contacts card: one contact is edited and saved, then all are added to the address book. */
@RunWith(RobolectricTestRunner.class)
public class ContactBatchAddActivityTest {

	private static ContactBatchAddActivity openCard() throws Exception {
		EdoTestHelper.dataService();
		ContactsTestSupport.installAddressBook();
		ContactBatchAddActivity screen = ContactsTestSupport.openCard(ContactBatchAddActivity.class, "b1",
				"[{\"taskId\":\"b1\",\"taskType\":5455,"
				+ "\"group\":2,\"state\":4,\"title\":\"Add 2 contacts\",\"payload\":{\"contacts\":["
				+ "{\"firstName\":\"Carol\",\"lastName\":\"King\",\"phones\":{\"mobile\":\"555-0404\"}},"
				+ "{\"firstName\":\"Dan\",\"lastName\":\"Fox\",\"emails\":{\"work\":\"dan@fox.test\"}}]}}]");
		EdoTestHelper.waitFor("the found contacts", () -> screen.footerButton != null);
		return screen;
	}

	private static ContactEditActivity editFirst(ContactBatchAddActivity screen, ShadowActivity.IntentForResult[] opened) {
		ListView list = (ListView) screen.findViewById(R.id.activity_contact_batch_add_list);
		screen.adapter.getView(0, null, list).performClick();
		opened[0] = shadowOf(screen).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ContactEditActivity.class, opened[0].intent).setup().get();
	}

	private static void type(ContactEditActivity edit, int id, String text) {
		EditText field = (EditText) edit.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	@Test
	public void editedAndFoundContactsAreAdded() throws Exception {
		ContactBatchAddActivity screen = openCard();
		ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
		ContactEditActivity edit = editFirst(screen, opened);
		type(edit, R.id.activity_contact_edit_first_name_edit, "Caroline");
		edit.findViewById(R.id.common_title_right_txt).performClick();
		EdoTestHelper.waitFor("the saved contact", edit::isFinishing);
		shadowOf(screen).receiveResult(opened[0].intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

		screen.footerButton.performClick();
		EdoTestHelper.waitFor("the added contacts", screen::isFinishing);
		assertEquals(Arrays.asList("Caroline King|555-0404", "Dan Fox|dan@fox.test"), ContactsTestSupport.liveContacts());
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState("b1"));
	}

	@Test
	public void contactWithoutNameIsRefused() throws Exception {
		ContactBatchAddActivity screen = openCard();
		ContactEditActivity edit = editFirst(screen, new ShadowActivity.IntentForResult[1]);
		type(edit, R.id.activity_contact_edit_first_name_edit, "");
		type(edit, R.id.activity_contact_edit_last_name_edit, "");
		edit.findViewById(R.id.common_title_right_txt).performClick();
		EdoTestHelper.waitFor("the refusal", () -> !edit.getSupportFragmentManager().getFragments().isEmpty());
		assertTrue(!edit.isFinishing());
		assertEquals(Arrays.asList(), ContactsTestSupport.liveContacts());
	}
}
