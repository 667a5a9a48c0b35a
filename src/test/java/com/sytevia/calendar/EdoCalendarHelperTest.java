package com.sytevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoJSInterface;
import com.sytevia.webengine40.EdoWebHost;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A card's do-its add an event to the default calendar, replace it, and open it in the calendar app. */
@RunWith(RobolectricTestRunner.class)
public class EdoCalendarHelperTest {

	@Before
	public void setUp() {
		CalendarTestSupport.registerProvider();
	}

	static Object cardEventId() {
		return EdoSmartTaskDAL.getInstance().getTaskById("e1").payload.get("currentCalEventId");
	}

	/** The page's do-it: it hands back the card as it shows it, with the user's edits. */
	static void doIt(EdoJSInterface page, String title, String start) {
		Task card = EdoSmartTaskDAL.getInstance().getTaskById("e1");
		card.payload.put("calTitle", title);
		card.payload.put("calStartTime", start);
		page.JSExecuteTask(EdoUtilities.objToJsonString(card), "{\"taskId\":\"e1\",\"taskType\":101}");
	}

	static String[] event(long id) {
		Cursor c = CalendarTestSupport.resolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
				new String[] { "title", "calendar_id", "eventLocation" }, null, null, null);
		try {
			return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2) } : null;
		} finally {
			c.close();
		}
	}

	/** A field of the card screen: its page host (whose JS interface the page calls) and do-it helper. */
	static Object field(TaskDetailActivity card, String name) throws Exception {
		Field f = TaskDetailActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(card);
	}

	@Test
	public void cardDoItsAddReplaceAndShowAnEvent() throws Exception {
		CalendarTestSupport.login();
		CalendarTestSupport.calendar("team", "Team", "me@example.com", "com.google", "team@group.example.com");
		// The first calendar the user owns; the chosen default is another.
		CalendarTestSupport.calendar("me@example.com", "Work", "me@example.com", "com.google", "me@example.com");
		long home = CalendarTestSupport.calendar("home", "Home", "me@example.com", "com.google", "me@example.com");
		EdoUtilities.setPref("default_calendar", home + ";Home");
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree(
				"[{\"taskId\":\"e1\",\"taskType\":101,\"group\":2,\"state\":4,\"title\":\"Lunch\",\"payload\":{"
				+ "\"calLocation\":\"Cafe\",\"invitees\":\"[{\\\"name\\\":\\\"Ann\\\",\\\"Email\\\":\\\"ann@example.com\\\"}]\"}}]"));

		TaskDetailActivity card = Robolectric.buildActivity(TaskDetailActivity.class,
				new Intent().putExtra("TASK_ID", "e1").putExtra("TASK_TYPE", 101)).setup().get();
		EdoTestHelper.waitFor("the card page", () -> field(card, "doHelper") != null);
		EdoJSInterface page = (EdoJSInterface) ((EdoWebHost) field(card, "webHost")).getJSInterface();

		// "Add to my calendar": the event goes to the default calendar, with the invitee.
		doIt(page, "Lunch with Ann", "2030-05-01 12:00:00");
		EdoTestHelper.waitFor("the added event", () -> cardEventId() != null);
		long first = Long.parseLong(cardEventId().toString());
		assertEquals("Lunch with Ann", event(first)[0]);
		assertEquals(String.valueOf(home), event(first)[1]);
		assertEquals("Cafe", event(first)[2]);
		Cursor attendees = CalendarTestSupport.resolver().query(CalendarContract.Attendees.CONTENT_URI,
				new String[] { "attendeeEmail" }, "event_id = ?", new String[] { String.valueOf(first) }, null);
		assertTrue(attendees.moveToFirst());
		assertEquals("ann@example.com", attendees.getString(0));
		attendees.close();

		// The same do-it again replaces the event.
		doIt(page, "Lunch with Ann and Bo", "2030-05-01 12:30:00");
		EdoTestHelper.waitFor("the replaced event", () -> !String.valueOf(first).equals(String.valueOf(cardEventId())));
		long second = Long.parseLong(cardEventId().toString());
		assertNull(event(first));
		assertEquals("Lunch with Ann and Bo", event(second)[0]);

		page.JSInscreenDo("shown", "{\"actionId\":52,\"eventId\":\"" + second + "\",\"dueDate\":\"1903000000\",\"endDate\":\"1903003600\"}");
		Intent shown = StartTestSupport.nextScreen(card);
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, second), shown.getData());
		assertEquals(1903000000000L, shown.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
	}
}
