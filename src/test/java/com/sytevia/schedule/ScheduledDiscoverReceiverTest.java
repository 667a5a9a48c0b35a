package com.sytevia.schedule;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sytevia.account.UserManager;
import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scheduled broadcast makes the data service discover the phone's data, or reload the user's tasks from the server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledDiscoverReceiverTest {

	/**
	 * What the alarm delivers to the receiver. Delivered with the app as its context: Robolectric hands a broadcast
	 * receiver a bare context, whose startService only records the intent.
	 */
	private static void send(String type) {
		Intent i = new Intent(EdoTestHelper.app(), ScheduledDiscoverReceiver.class);
		if (type != null) {
			i.putExtra(ScheduledDiscoverReceiver.SCHEDULE_TYPE, type);
		}
		new ScheduledDiscoverReceiver().onReceive(EdoTestHelper.app(), i);
	}

	@Test
	public void discoverFindsNewDuplicatesAndReloadBringsTheServersTasks() throws Exception {
		CalendarTestSupport.registerProvider();
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.signUpGuest();
		EdoTestHelper.load(); // the sign-up's own load, with its discovery, is done

		// Discover: a duplicate added since the first load becomes a merge card.
		ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, null);
		ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", null);
		send(ScheduledDiscoverReceiver.SCHEDULE_DISCOVER);
		EdoTestHelper.waitFor("a merge card", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7) == 1);

		// Reload (any other type): a reminder the server holds comes to the phone.
		EdoTestHelper.server().addTask(UserManager.getInstance().getUserName(),
				DoitTestSupport.task("r1", 2083, "Renew passport", null));
		send(null);
		EdoTestHelper.waitFor("the reloaded reminder", () -> EdoSmartTaskDAL.getInstance().getTaskById("r1") != null);
		assertEquals("Renew passport", EdoSmartTaskDAL.getInstance().getTaskById("r1").title);
	}
}
