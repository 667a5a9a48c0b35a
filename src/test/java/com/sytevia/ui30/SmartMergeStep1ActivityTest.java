package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoContactDuplicateRestoreDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Smart merge card: the listed contacts are merged into a new contact, the backup kept. */
@RunWith(RobolectricTestRunner.class)
public class SmartMergeStep1ActivityTest {

	/** The merge card (m1) of the Eve Moss entries a and b, open on its first step. */
	public static SmartMergeStep1Activity openMerge(long a, long b) throws Exception {
		return ContactsTestSupport.openCard(SmartMergeStep1Activity.class, "m1", "[{\"taskId\":\"m1\",\"taskType\":5464,"
				+ "\"group\":2,\"state\":4,\"title\":\"Merge Eve Moss\",\"payload\":{\"title\":\"Merge Eve Moss\",\"contacts\":["
				+ "{\"recordID\":\"" + a + "\",\"firstName\":\"Eve\",\"lastName\":\"Moss\"},"
				+ "{\"recordID\":\"" + b + "\",\"firstName\":\"Eve\",\"lastName\":\"Moss\"}]}}]");
	}

	@Test
	public void listedContactsMergeIntoOne() throws Exception {
		EdoTestHelper.dataService();
		ContactsTestSupport.installAddressBook();
		long a = ContactsTestSupport.addContact("Eve", "Moss", "555-0606", null, null);
		long b = ContactsTestSupport.addContact("Eve", "Moss", null, "eve@moss.test", null);
		SmartMergeStep1Activity step1 = openMerge(a, b);
		EdoTestHelper.waitFor("the checked contacts", () -> step1.contacts != null && step1.contacts.get(0).containsKey("v2"));
		step1.findViewById(R.id.activity_smart_merge_merge_btn).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(step1).getNextStartedActivityForResult();

		SmartMergeStep2Activity step2 = Robolectric.buildActivity(SmartMergeStep2Activity.class, opened.intent).setup().get();
		EdoTestHelper.waitFor("the contacts to merge", () -> "Eve Moss".contentEquals(step2.nameText.getText()));
		step2.findViewById(R.id.common_title_right_txt).performClick();
		EdoTestHelper.waitFor("the merge", step2::isFinishing);
		shadowOf(step1).receiveResult(opened.intent, shadowOf(step2).getResultCode(), null);

		assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());
		assertEquals(Arrays.asList("Eve Moss|555-0606|eve@moss.test"), ContactsTestSupport.liveContacts());
		assertEquals(1, EdoContactDuplicateRestoreDAL.query().size());
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState("m1"));
	}
}
