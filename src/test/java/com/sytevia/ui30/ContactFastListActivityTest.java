package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking an e-mail address: the search narrows the list and the pick comes back as text extras. */
@RunWith(RobolectricTestRunner.class)
public class ContactFastListActivityTest {

	@Test
	public void searchedAddressIsReturnedAsText() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", null);
		ContactsTestSupport.addContact("Bob", "Ray", null, "bob@ray.test", null);

		Intent intent = new Intent(EdoTestHelper.app(), ContactFastListActivity.class);
		intent.putExtra(ContactFastListActivity.MODE, 1);
		ContactFastListActivity screen = Robolectric.buildActivity(ContactFastListActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the addresses", () -> screen.adapter.getCount() == 2);
		((EditText) screen.findViewById(R.id.edit_search)).setText("bob");
		EdoTestHelper.waitFor("the search", () -> screen.adapter.getCount() == 1);

		ListView list = (ListView) screen.findViewById(R.id.activity_contact_list);
		list.performItemClick(screen.adapter.getView(0, null, list), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("bob@ray.test", result.getStringExtra("email"));
		assertEquals("Bob Ray", result.getStringExtra("name"));
	}
}
