package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoContactDuplicateRestoreDAL;
import com.sytevia.dal.EdoSmartTaskDAL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A free user's duplicate card: the two contacts merge into one, the backup is kept and the card is done. */
@RunWith(RobolectricTestRunner.class)
public class DuplicateContactActivityTest {

	@Test
	public void mergeJoinsTheDuplicatesAndCompletesTheCard() throws Exception {
		DuplicateContactActivity screen = ContactScreensTestSupport.mergeFreeCard();
		assertEquals(Arrays.asList("Ann Lee|555-0101|ann@acme.test"), ContactsTestSupport.liveContacts());
		assertEquals(1, EdoContactDuplicateRestoreDAL.query().size());
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState(screen.task.taskId));
		assertTrue(screen.isFinishing());
	}
}
