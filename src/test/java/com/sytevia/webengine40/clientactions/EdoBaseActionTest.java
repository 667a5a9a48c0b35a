package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A do-it's client actions run one after another, each going on when the user comes back. */
@RunWith(RobolectricTestRunner.class)
public class EdoBaseActionTest {

	@Test
	public void clientActionsRunInOrderThenTheCardCompletes() {
		Map<String, Object> payload = new HashMap<>();
		// e-mail, SMS, open URL, directions, complete task.
		payload.put("enabledActionIds", List.of(53, 2123, 31, 40, 39));
		payload.put("emailRecipientEmail", "sam@example.com");
		payload.put("emailSubject", "Lunch");
		payload.put("smsTo", "5550001");
		payload.put("smsText", "On my way");
		payload.put("targetUrl", "http://example.com/menu");
		payload.put("useBrowser", "true");
		Map<String, Object> loc = new HashMap<>();
		loc.put("taskLocationKeyString", "1 Main St");
		loc.put("taskStartLocationKeyLat", 37.5);
		loc.put("taskStartLocationKeyLong", -122.25);
		payload.put("EDOLocation", loc);
		Map<String, Object> weather = new HashMap<>();
		weather.put("enabledActionIds", List.of(51));
		weather.put("lat", "37.5");
		weather.put("lng", "-122.25");
		weather.put("city", "Palo Alto");
		weather.put("currTemp", "72");
		weather.put("condition", "Sunny");
		DoitTestSupport.login("fay@example.com", "secret4", List.of(DoitTestSupport.task("a1", 2083, "Lunch with Sam", payload),
				DoitTestSupport.task("a2", 2083, "Weather", weather)));

		TaskDetailActivity a = DoitTestSupport.openTask("a1");
		// An in-screen action from the card page works on the card's task.
		DoitTestSupport.page("JSInscreenDo", "cb1", "{\"actionId\":\"40\"}");
		assertEquals("geo:37.5,-122.25?q=1+Main+St", StartTestSupport.nextScreen(a).getDataString());

		DoitTestSupport.page("JSExecuteTask", EdoUtilities.objToJsonString(DoitTestSupport.stored("a1")),
				"{\"taskId\":\"a1\",\"taskType\":2083}");

		Intent mail = returnFrom(a);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:sam@example.com"));
		Intent sms = returnFrom(a);
		assertEquals("smsto:5550001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("On my way"));
		Intent web = returnFrom(a);
		assertEquals("http://example.com/menu", web.getDataString());
		assertEquals("geo:37.5,-122.25?q=1+Main+St", StartTestSupport.nextScreen(a).getDataString());

		EdoTestHelper.waitFor("the card completed", () -> DoitTestSupport.stored("a1").state == 6);
		assertTrue(a.isFinishing());

		// Weather fills the shipped page and shows it.
		TaskDetailActivity b = DoitTestSupport.openTask("a2");
		DoitTestSupport.page("JSExecuteTask", EdoUtilities.objToJsonString(DoitTestSupport.stored("a2")),
				"{\"taskId\":\"a2\",\"taskType\":2083}");
		Intent page = StartTestSupport.nextScreen(b);
		assertEquals("file:///android_asset/htmls/weather/", page.getStringExtra("url"));
		assertTrue(page.getStringExtra("htmlData").contains("Palo Alto"));
		assertTrue(page.getStringExtra("htmlData").contains("Sunny"));
	}

	/** The screen an action opened, after the user comes back from it. */
	private static Intent returnFrom(TaskDetailActivity a) {
		Intent i = StartTestSupport.nextScreen(a);
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
		return i;
	}
}
