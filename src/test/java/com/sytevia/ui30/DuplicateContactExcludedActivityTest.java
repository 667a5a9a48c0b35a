package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.EdoDataServiceImp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Excluded duplicates: an excluded group gets no card until the user deletes the exclusion. */
@RunWith(RobolectricTestRunner.class)
public class DuplicateContactExcludedActivityTest {

	@Test
	public void deletedExclusionBringsTheCardBack() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.addContact("Bob", "Ray", "555-0202", null, null);
		ContactsTestSupport.addContact("Bob", "Ray", "555-0303", null, null);
		// As the merge-all screen leaves a group the user deselected.
		ContentValues excluded = new ContentValues();
		excluded.put("contact_name", "Bob Ray");
		excluded.put("company", "");
		excluded.put("account_name", "LOCAL");
		excluded.put("account_type", "LOCAL");
		EdoContactDuplicateExcludedDAL.insert(Arrays.asList(excluded));
		EdoDataServiceImp service = (EdoDataServiceImp) ContactsTestSupport.signUpGuest();
		// It skips the group; the next discovery may run a second after this one ends.
		EdoTestHelper.discover(1, "the first discovery", () -> service.lastLocalDiscoverDate > 0);
		EdoTestHelper.waitFor("the interval", () -> System.currentTimeMillis() - service.lastLocalDiscoverDate > 1000);
		assertEquals(0, EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7));

		DuplicateContactExcludedActivity screen = Robolectric.buildActivity(DuplicateContactExcludedActivity.class)
				.setup().get();
		EdoTestHelper.waitFor("the excluded group", () -> screen.deleteButton != null);
		screen.selectAllButton.performClick();
		screen.deleteButton.performClick();
		screen.findViewById(R.id.common_title_left_img).performClick();

		assertEquals(0, EdoContactDuplicateExcludedDAL.query().size());
		EdoTestHelper.waitFor("the card", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7) == 1);
	}
}
