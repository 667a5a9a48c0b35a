package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytevia.account.UserManager;
import com.androidquery.callback.AjaxStatus;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoContactRestoredDAL;
import com.sytevia.gear.EdoTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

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

	@Test
	public void aServerErrorOnRestoreIsReportedAndTheMergeStaysListed() throws Exception {
		RecipesTestSupport.loginNewUser("restore@example.com", "Secret123");
		// A merge of this month, as the server keeps the completed card.
		HashMap<String, Object> payload = new HashMap<>();
		payload.put("EDOUniqueID", "merge-ann");
		payload.put("name", "Ann Lee");
		payload.put("contacts", Arrays.asList(Collections.singletonMap("_id", "7")));
		HashMap<String, Object> card = new HashMap<>();
		card.put("taskId", "m1");
		card.put("taskType", 7);
		card.put("state", 6);
		card.put("completedDate", System.currentTimeMillis() / 1000);
		card.put("payload", payload);
		EdoTestHelper.server().addTask("restore@example.com", card);

		ContactRestoreActivity screen = Robolectric.buildActivity(ContactRestoreActivity.class).setup().get();
		EdoTestHelper.waitFor("the merge", () -> screen.adapter.getCount() == 1);
		screen.adapter.selectAll(true);
		// The contact service answers the restore with an error, as the ajax layer hands it to the screen.
		screen.restoreCallback.callback("restore", (Object) "{\"result\":{\"code\":500}}", new AjaxStatus());
		ShadowLooper.idleMainLooper();

		assertTrue(ShadowToast.showedToast("Contacts restored failed."));
		assertEquals(1, screen.adapter.getCount());
		assertFalse(EdoContactRestoredDAL.query().contains("merge-ann"));
	}
}
