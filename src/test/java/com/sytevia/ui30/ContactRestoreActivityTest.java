package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import com.sytevia.account.UserManager;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.EdoTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Undo a merge: the merged contacts of the last 30 days come back from their backup. */
@RunWith(RobolectricTestRunner.class)
public class ContactRestoreActivityTest {

	@Test
	public void mergedContactsAreRestored() throws Exception {
		String taskId = ContactScreensTestSupport.mergeFreeCard().task.taskId;
		String user = UserManager.getInstance().getUserName();
		EdoTestHelper.waitFor("the completed card on the server", () -> EdoTestHelper.server().getTasks(user).stream()
				.anyMatch(t -> taskId.equals(t.get("taskId")) && "6".equals(String.valueOf(t.get("state")))));

		ContactRestoreActivity screen = Robolectric.buildActivity(ContactRestoreActivity.class).setup().get();
		EdoTestHelper.waitFor("the merges", () -> screen.adapter.getCount() == 1);
		screen.adapter.selectAll(true);
		screen.restoreButton.performClick();
		EdoTestHelper.waitFor("the restore", () -> "Contacts restored successfully".equals(ShadowToast.getTextOfLatestToast()));

		// getDisplayName ends a western name with a space ("Ann Lee ").
		assertEquals(Arrays.asList("Ann Lee|555-0101|ann@acme.test", "Ann Lee |555-0101", "Ann Lee |ann@acme.test"),
				ContactsTestSupport.liveContacts());
	}
}
