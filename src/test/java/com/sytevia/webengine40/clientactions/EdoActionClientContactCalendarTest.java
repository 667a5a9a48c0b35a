package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.contact.ContactsTestSupport;
import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A do-it that adds a contact, a reminder and a calendar event, then merges two duplicate contacts. */
@RunWith(RobolectricTestRunner.class)
public class EdoActionClientContactCalendarTest {

	@Test
	public void theChainWritesTheAddressBookAndTheCalendar() throws Exception {
		ContactsTestSupport.installAddressBook();
		CalendarTestSupport.registerProvider();
		CalendarTestSupport.calendar("Home", "Home", "hal@example.com", "com.google", "hal@example.com");
		long ann1 = ContactsTestSupport.addContact("Ann", "Lee", "555-0101", null, null);
		long ann2 = ContactsTestSupport.addContact("Ann", "Lee", null, "ann@acme.test", null);
		long at = CalendarTestSupport.minutesFromNow(60) / 1000;
		Map<String, Object> payload = new HashMap<>();
		// add contact, add reminder, add to calendar, merge contacts.
		payload.put("enabledActionIds", List.of(8, 12, 24, 19));
		payload.put("firstName", "Sam");
		payload.put("lastName", "Hill");
		payload.put("phones", Map.of("mobile", "555-0199"));
		payload.put("emails", Map.of("work", "sam@hill.test"));
		payload.put("reminderDate", String.valueOf(at));
		payload.put("reminderTitle", "Call Sam");
		payload.put("location", "Office");
		payload.put("calTitle", "Lunch with Sam");
		payload.put("calStartTime", String.valueOf(at + 3600));
		payload.put("calEndTime", String.valueOf(at + 5400));
		payload.put("calNotes", "Bring the menu");
		payload.put("calLocation", "1 Main St");
		payload.put("invitees", "[{\"name\":\"Sam Hill\",\"Email\":\"sam@hill.test\"}]");
		payload.put("contacts", List.of(Map.of("_id", ann1), Map.of("_id", ann2)));
		payload.put("sourceName", "LOCAL");
		payload.put("accountType", "LOCAL");
		DoitTestSupport.login("hal@example.com", "secret6", List.of(DoitTestSupport.task("c1", 2083, "Meet Sam", payload)));

		TaskDetailActivity a = DoitTestSupport.openTask("c1");
		DataServiceTestSupport.awaitSmartListIdle(EdoTestHelper.dataService());
		DoitTestSupport.page("JSExecuteTask", EdoUtilities.objToJsonString(DoitTestSupport.stored("c1")),
				"{\"taskId\":\"c1\",\"taskType\":2083}");
		EdoTestHelper.waitFor("the card completed", () -> DoitTestSupport.stored("c1").state == 6);
		assertTrue(a.isFinishing());
		assertEquals(Arrays.asList("Ann Lee|555-0101|ann@acme.test", "Sam Hill|555-0199|sam@hill.test"),
				ContactsTestSupport.liveContacts());
		// The reminder lasts an hour; the event keeps its times, and its invitee becomes an attendee.
		assertEquals(Arrays.asList("Call Sam||Office|" + at * 1000 + "|" + (at + 3600) * 1000,
				"Lunch with Sam|Bring the menu|1 Main St|" + (at + 3600) * 1000 + "|" + (at + 5400) * 1000),
				rows(Events.CONTENT_URI, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND));
		assertEquals(Arrays.asList("2|Sam Hill|sam@hill.test"),
				rows(Attendees.CONTENT_URI, Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL));
		assertEquals("2", String.valueOf(DoitTestSupport.stored("c1").payload.get("currentCalEventId")));
	}

	/** The provider's rows, each as its columns joined by '|', in id order. */
	private static List<String> rows(Uri uri, String... columns) {
		List<String> out = new ArrayList<>();
		try (Cursor c = EdoTestHelper.app().getContentResolver().query(uri, columns, null, null, "_id")) {
			while (c.moveToNext()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < columns.length; i++)
					sb.append(i == 0 ? "" : "|").append(c.isNull(i) ? "" : c.getString(i));
				out.add(sb.toString());
			}
		}
		return out;
	}
}
