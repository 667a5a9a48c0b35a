package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.task.Task;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Contact screens as a user goes through them, for tests that start after one of them. */
final class ContactScreensTestSupport {

	private ContactScreensTestSupport() {
	}

	/** Two "Ann Lee" duplicates found for a guest and merged on their card; returns the open card screen. */
	static DuplicateContactActivity mergeFreeCard() throws Exception {
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, "Acme");
		ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", "Acme");
		ContactsTestSupport.signUpGuest();
		EdoTestHelper.discover(1, "a merge card", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7) == 1);
		Task card = EdoSmartTaskDAL.getInstance().getSmartTaskByType(7, 1).get(0);

		DuplicateContactActivity screen = Robolectric.buildActivity(DuplicateContactActivity.class,
				ActivityUtils.getIntent(EdoTestHelper.app(), card)).setup().get();
		EdoTestHelper.waitFor("the checked duplicates", () -> screen.contacts.get(0).containsKey("v2"));
		screen.footerView.findViewById(R.id.activity_duplicate_contact_merge_btn).performClick();
		ShadowActivity.IntentForResult step2Intent = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(SmartMergeStep2Activity.class.getName(), step2Intent.intent.getComponent().getClassName());

		SmartMergeStep2Activity step2 = Robolectric.buildActivity(SmartMergeStep2Activity.class, step2Intent.intent)
				.setup().get();
		EdoTestHelper.waitFor("the contacts to merge", () -> "Ann Lee".contentEquals(step2.nameText.getText()));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(EdoTestHelper.dataService());
		step2.findViewById(R.id.common_title_right_txt).performClick();
		EdoTestHelper.waitFor("the merge", step2::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
		shadowOf(screen).receiveResult(step2Intent.intent, Activity.RESULT_OK, null);
		return screen;
	}
}
