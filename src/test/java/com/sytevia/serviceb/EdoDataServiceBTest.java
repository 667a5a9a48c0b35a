package com.sytevia.serviceb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fasterxml.jackson.databind.JsonNode;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.notification.EdoNotification;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** A watch connects to the app's accessory agent on channel 538, asks for the user's cards and acts on them. */
@RunWith(RobolectricTestRunner.class)
public class EdoDataServiceBTest {

	private static SASocket watch;

	/** The watch sends a GET request; returns the reply's data map, once the app has answered it. */
	private static JsonNode ask(final int id, String request) throws Exception {
		final int before = watch.sentForTest(538).size();
		String get = EdoUtilities.objToJsonString(new java.util.HashMap<String, String>() {{
			put("op", "1");
			put("id", String.valueOf(id));
			put("data", request);
		}});
		watch.receiveForTest(538, get.getBytes());
		EdoTestHelper.waitFor("the reply to " + request, () -> watch.sentForTest(538).size() > before);
		List<byte[]> sent = watch.sentForTest(538);
		JsonNode reply = EdoUtilities.jsonMapper().readTree(new String(sent.get(sent.size() - 1)));
		assertEquals(2, reply.path("op").asInt());
		assertEquals(id, reply.path("id").asInt());
		JsonNode data = EdoUtilities.jsonMapper().readTree(reply.path("data").asText());
		((com.fasterxml.jackson.databind.node.ObjectNode) data).put("result", reply.path("result").asText());
		return data;
	}

	private static Task card(String title) {
		for (Task t : com.sytevia.dal.EdoSmartTaskDAL.getInstance().getTasksByType(2012)) {
			if (title.equals(t.title)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void watchRequestsGetRepliesFromTheUsersCards() throws Exception {
		CalendarTestSupport.registerProvider();
		CalendarTestSupport.login();
		final IEdoDataService service = EdoTestHelper.dataService();
		long work = CalendarTestSupport.calendar("me@example.com", "Work", "me@example.com", "com.google", "me@example.com");
		CalendarTestSupport.event(work, "Standup", null, "Room 4", CalendarTestSupport.minutesFromNow(60), CalendarTestSupport.minutesFromNow(90));
		CalendarTestSupport.event(work, "Lunch", null, "Cafe", CalendarTestSupport.minutesFromNow(120), CalendarTestSupport.minutesFromNow(180));
		EdoTestHelper.discover(2, "the meeting cards", () -> card("Standup") != null && card("Lunch") != null);
		final String standup = card("Standup").taskId;
		final String lunch = card("Lunch").taskId;
		// The smart list takes the cards in, as the list screen's refresh does.
		DataServiceTestSupport.smartList(service, tasks -> tasks.stream().filter(t -> t.taskType == 2012).count() == 2);

		// The app binds its accessory agent at start; the watch asks it for a connection.
		EdoTestHelper.waitFor("the watch agent", () -> EdoApplication.getProviderService() != null);
		watch = ((SAAgent) EdoApplication.getProviderService()).requestConnectionForTest();
		assertNotNull(watch);

		JsonNode info = ask(1, "{\"request\":\"info\"}");
		assertEquals("OK", info.path("result").asText());
		assertTrue(info.path("total").asInt() >= 0);

		JsonNode list = ask(2, "{\"request\":\"smartlist\",\"version\":\"1\"}");
		assertEquals("1", list.path("status").asText());
		JsonNode cards = EdoUtilities.jsonMapper().readTree(list.path("smartlist").asText());
		JsonNode card = null;
		for (JsonNode c : cards) {
			if (standup.equals(c.path("taskId").asText())) {
				card = c;
			}
		}
		assertNotNull(list.toString(), card);
		assertEquals("Standup", card.path("title").asText());
		assertEquals("Calendar", card.path("subTitle").asText());
		assertEquals("Room 4", card.path("payload").path("Location").asText());

		JsonNode view = ask(3, "{\"request\":\"viewit\",\"taskId\":\"" + standup + "\",\"taskType\":\"2012\"}");
		assertEquals("OK", view.path("result").asText());
		Intent opened = shadowOf(EdoTestHelper.app()).getNextStartedActivity();
		assertNotNull(view.toString(), opened);
		assertTrue(opened.getBooleanExtra("backToSmartList", false));

		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		JsonNode delete = ask(4, "{\"request\":\"delete\",\"taskId\":\"" + lunch + "\",\"taskType\":\"2012\"}");
		assertEquals(delete.toString(), "OK", delete.path("result").asText());
		assertEquals(2, com.sytevia.dal.EdoSmartTaskDAL.getInstance().getTaskState(lunch));

		JsonNode launch = ask(5, "{\"request\":\"launch\"}");
		assertEquals("OK", launch.path("result").asText());
		assertNotNull(shadowOf(EdoTestHelper.app()).getNextStartedActivity());

		JsonNode open = ask(6, "{\"request\":\"openurl\",\"taskId\":\"" + standup + "\",\"taskType\":\"2012\",\"url\":\"http://example.com/r1\"}");
		assertEquals(open.toString(), "OK", open.path("result").asText());
		Intent web = shadowOf(EdoTestHelper.app()).getNextStartedActivity();
		assertEquals("com.sytevia.ui30.EdoWebActivity", web.getComponent().getClassName());

		JsonNode doit = ask(8, "{\"request\":\"doit\",\"taskId\":\"gone\",\"taskType\":\"2012\"}");
		assertEquals("Task not found, Re-Launch on Gear instead.", doit.path("message").asText());
		JsonNode done = ask(9, "{\"request\":\"doit\",\"taskId\":\"" + standup + "\",\"taskType\":\"2012\",\"options\":\"{}\"}");
		// Done later, as the do-it's actions end: the reply names the card.
		assertEquals(standup, done.path("taskId").asText());
		assertTrue(done.path("message").asText().length() > 0);

		// A card's notification goes to the phone's shade and on to the watch.
		EdoNotification.notify(EdoTestHelper.app(), "Standup", "Room 4", standup, 2012, 0);
		Intent alert = null;
		for (Intent i : shadowOf(EdoTestHelper.app()).getBroadcastIntents()) {
			if ("com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM".equals(i.getAction())) {
				alert = i;
			}
		}
		assertNotNull(alert);
		assertEquals("Standup", alert.getStringExtra("NOTIFICATION_MAIN_TEXT"));
		JsonNode fields = EdoUtilities.jsonMapper().readTree(alert.getStringExtra("NOTIFICATION_CUSTOM_FIELD1"));
		assertEquals(standup, fields.path("taskId").asText());

		JsonNode unknown = ask(7, "{\"request\":\"dance\"}");
		assertEquals("ERROR", unknown.path("result").asText());
		assertEquals("Action not supported", unknown.path("message").asText());
	}

	/** The watch's info request counts the cards on the phone's smart list: proposed as unread, opened as read. */
	@Test
	public void infoCountsTheSmartListsUnreadAndReadCards() throws Exception {
		Map<String, Object> opened = DoitTestSupport.task("i3", 2083, "Pay rent", null);
		opened.put("state", Task.TaskOpenState);
		DoitTestSupport.login("watcher@example.com", "secret1", List.of(DoitTestSupport.task("i1", 2083, "Buy milk", null),
				DoitTestSupport.task("i2", 2083, "Call Sam", null), opened));
		final IEdoDataService service = EdoTestHelper.dataService();
		List<Task> shown = DataServiceTestSupport.smartList(service, tasks -> tasks.stream()
				.filter(t -> t.taskId.startsWith("i")).count() == 3);
		long unread = shown.stream().filter(t -> t.state == Task.TaskProposedState).count();
		long read = shown.stream().filter(t -> t.state == Task.TaskOpenState).count();
		assertTrue(unread >= 2 && read >= 1);

		EdoTestHelper.waitFor("the watch agent", () -> EdoApplication.getProviderService() != null);
		watch = ((SAAgent) EdoApplication.getProviderService()).requestConnectionForTest();
		JsonNode info = ask(1, "{\"request\":\"info\"}");
		assertEquals(unread, info.path("unread").asLong());
		assertEquals(read, info.path("read").asLong());
		assertEquals(unread + read, info.path("total").asLong());

		// Opening a proposed card on the phone accepts it.
		DoitTestSupport.openTask("i1");
		DataServiceTestSupport.smartList(service, tasks -> tasks.stream()
				.anyMatch(t -> t.taskId.equals("i1") && t.state == Task.TaskOpenState));
		DataServiceTestSupport.awaitSmartListIdle(service);
		info = ask(2, "{\"request\":\"info\"}");
		assertEquals(unread - 1, info.path("unread").asLong());
		assertEquals(read + 1, info.path("read").asLong());
		assertEquals(unread + read, info.path("total").asLong());
	}

	/** A stray response from the watch, with no request of the app pending, is ignored; the agent goes on answering. */
	@Test
	public void watchResponseWithNoPendingRequestIsIgnored() throws Exception {
		EdoTestHelper.dataService();
		EdoTestHelper.waitFor("the watch agent", () -> EdoApplication.getProviderService() != null);
		watch = ((SAAgent) EdoApplication.getProviderService()).requestConnectionForTest();

		watch.receiveForTest(538, "{\"op\":\"2\",\"id\":\"1\",\"data\":\"x\"}".getBytes());

		JsonNode info = ask(1, "{\"request\":\"info\"}");
		assertEquals("OK", info.path("result").asText());
	}
}
