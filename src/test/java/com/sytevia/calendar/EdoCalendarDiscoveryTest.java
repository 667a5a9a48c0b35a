package com.sytevia.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Upcoming events of the included calendars become meeting cards; an event that is gone expires its card. */
@RunWith(RobolectricTestRunner.class)
public class EdoCalendarDiscoveryTest {

	@Before
	public void setUp() {
		CalendarTestSupport.registerProvider();
	}

	@Test
	public void upcomingEventsBecomeMeetingCardsAndAGoneEventExpiresItsCard() {
		String user = CalendarTestSupport.login();
		long mine = CalendarTestSupport.calendar("me@example.com", "Work", "me@example.com", "com.google", "me@example.com");
		// A calendar the user only subscribes to is hidden by default.
		long shared = CalendarTestSupport.calendar("team", "Team", "me@example.com", "com.google", "team@group.example.com");
		long meeting = CalendarTestSupport.event(mine, "Budget review", "Dial 555-123-4567", "1 Main St, Springfield",
				CalendarTestSupport.minutesFromNow(300), CalendarTestSupport.minutesFromNow(360));
		CalendarTestSupport.event(shared, "Team lunch", null, null, CalendarTestSupport.minutesFromNow(60), CalendarTestSupport.minutesFromNow(120));

		// The log-in's own load runs a discovery too; a discovery is skipped while one loads or within 1 s of the last.
		EdoTestHelper.load();
		EdoTestHelper.discover(2, "the meeting card", () -> {
			List<Task> cards = EdoSmartTaskDAL.getInstance().getTasksByType(2012);
			return cards.size() == 1 && "1".equals(cards.get(0).payload.get("detected"));
		});
		Task card = EdoSmartTaskDAL.getInstance().getTasksByType(2012).get(0);
		assertEquals("Budget review", card.title);
		assertEquals("1 Main St, Springfield", card.payload.get("address"));
		assertEquals(true, card.payload.get("singleNumber"));
		assertEquals("#3366CC", card.payload.get("calColor"));
		assertEquals(meeting, Long.parseLong(card.streamId.split("-")[0]));
		// With a place, the directions do-it (63) is scheduled on the server two hours ahead.
		EdoTestHelper.waitFor("the scheduled directions", () -> !EdoTestHelper.server().getScheduledActions(user).isEmpty());
		Map<String, Object> scheduled = EdoTestHelper.server().getScheduledActions(user).get(0);
		assertEquals(card.taskId, scheduled.get("taskId"));
		assertTrue(scheduled.get("payload").toString().contains("enabledActionIds=[63]"));

		// Discovery again: the event is still there, so its card stays as it is.
		final Integer[] found = new Integer[1];
		// -2: the discovery asked for above is still running; ask again once it is done.
		for (int i = 0; i < 50 && (found[0] == null || found[0] == -2); i++) {
			found[0] = null;
			new EdoCalendarDiscovery(new EdoOpHelperCallback() {
				@Override
				public void callback(int request, int result, String message, HashMap<String, Object> extras) {
					found[0] = result;
				}
			}).execute();
			EdoTestHelper.waitFor("the second discovery", () -> found[0] != null);
			final long retry = System.currentTimeMillis() + 500;
			EdoTestHelper.waitFor("the running discovery", () -> found[0] != -2 || System.currentTimeMillis() > retry);
		}
		assertEquals(Integer.valueOf(0), found[0]);
		assertEquals(1, EdoSmartTaskDAL.getInstance().getTasksByType(2012).size());
		assertNotEquals(Task.TaskExpiredState, EdoSmartTaskDAL.getInstance().getTaskState(card.taskId));

		CalendarTestSupport.deleteEvent(meeting);
		EdoTestHelper.discover(2, "the card to expire",
				() -> EdoSmartTaskDAL.getInstance().getTaskState(card.taskId) == Task.TaskExpiredState);
		EdoTestHelper.waitFor("the directions to be unscheduled",
				() -> EdoTestHelper.server().getScheduledActions(user).isEmpty());
	}
}
