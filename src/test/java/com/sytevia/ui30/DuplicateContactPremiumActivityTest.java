package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sytevia.account.UserManager;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A premium user's merge-all card: the selected group is merged, the deselected one excluded. */
@RunWith(RobolectricTestRunner.class)
public class DuplicateContactPremiumActivityTest {

	@Test
	public void selectedGroupMergesAndDeselectedGroupIsExcluded() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, "Acme");
		ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", "Acme");
		ContactsTestSupport.addContact("Bob", "Ray", "555-0202", null, null);
		ContactsTestSupport.addContact("Bob", "Ray", "555-0303", null, null);
		IEdoDataService service = ContactsTestSupport.signUpGuest();
		// The app's first discovery finds the user free: one card per group.
		EdoTestHelper.waitFor("the free cards", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7) == 2);
		UserManager.getInstance().setAccessType(1); // then the user is premium
		// As the excluded-contacts screen asks.
		EdoTestHelper.discover(1, "a merge-all card", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(2077) == 1);
		assertEquals(0, EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7));
		Task card = EdoSmartTaskDAL.getInstance().getSmartTaskByType(2077, 1).get(0);
		assertEquals("Merge 2 Contacts", card.title);

		DuplicateContactPremiumActivity screen = Robolectric.buildActivity(DuplicateContactPremiumActivity.class,
				ActivityUtils.getIntent(EdoTestHelper.app(), card)).setup().get();
		EdoTestHelper.waitFor("the merge button", () -> screen.mergeButton != null);
		ListView list = (ListView) screen.findViewById(R.id.activity_duplicate_contact_premium_list);
		for (int i = 0; i < screen.adapter.getCount(); i++)
			if ("Bob Ray".equals(screen.adapter.getItem(i).get("name"))) {
				View row = screen.adapter.getView(i, null, list);
				row.findViewById(R.id.item_duplicate_contact_duplicates_checked).performClick();
			}
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		screen.mergeButton.performClick();
		ContactsTestSupport.confirmDialog(screen);

		EdoTestHelper.waitFor("the merge", screen::isFinishing);
		assertEquals(Arrays.asList("Ann Lee|555-0101|ann@acme.test", "Bob Ray|555-0202", "Bob Ray|555-0303"),
				ContactsTestSupport.liveContacts());
		assertEquals(1, EdoContactDuplicateExcludedDAL.query().size());
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState(card.taskId));
		assertTrue(EdoContactDuplicateExcludedDAL.query().values().iterator().next().toString().contains("Bob Ray"));
	}
}
