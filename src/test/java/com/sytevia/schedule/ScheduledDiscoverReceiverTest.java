package com.sytevia.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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
import org.robolectric.shadows.ShadowAlarmManager;

/** The data service's hourly alarm makes it discover the phone's data; the receiver's other intent reloads the user's tasks from the server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledDiscoverReceiverTest {

	/**
	 * An intent delivered to the receiver. Delivered with the app as its context: Robolectric hands a broadcast
	 * receiver a bare context, whose startService only records the intent.
	 */
	private static void send(Intent i) {
		new ScheduledDiscoverReceiver().onReceive(EdoTestHelper.app(), i);
	}

	@Test
	public void discoverFindsNewDuplicatesAndReloadBringsTheServersTasks() throws Exception {
		CalendarTestSupport.registerProvider();
		ContactsTestSupport.installAddressBook();
		ContactsTestSupport.signUpGuest();
		EdoTestHelper.load(); // the sign-up's own load, with its discovery, is done

		// Discover, as the data service's repeating alarm sends it: a duplicate added since the first load becomes a merge card.
		ShadowAlarmManager.ScheduledAlarm alarm = EdoTestHelper.alarms(ScheduledDiscoverReceiver.class).get(0);
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, null);
		ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", null);
		send(shadowOf(alarm.operation).getSavedIntent());
		EdoTestHelper.waitFor("a merge card", () -> EdoSmartTaskDAL.getInstance().getSmartTaskCountByType(7) == 1);

		// Reload (any other type): a reminder the server holds comes to the phone.
		EdoTestHelper.server().addTask(UserManager.getInstance().getUserName(),
				DoitTestSupport.task("r1", 2083, "Renew passport", null));
		send(new Intent(EdoTestHelper.app(), ScheduledDiscoverReceiver.class));
		EdoTestHelper.waitFor("the reloaded reminder", () -> EdoSmartTaskDAL.getInstance().getTaskById("r1") != null);
		assertEquals("Renew passport", EdoSmartTaskDAL.getInstance().getTaskById("r1").title);
	}
}
