package com.sytevia.webengine40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** "Do it" on a card: client actions in order, the permission asked for, then the server action and completion. */
@RunWith(RobolectricTestRunner.class)
public class EdoDoHelperTest {

	private static final String USER = "bob@example.com";

	/** A reminder card whose do-it calls a number, then has the server e-mail (action 56, scheduled). */
	static Map<String, Object> card(String id) {
		Map<String, Object> payload = new HashMap<>();
		payload.put("enabledActionIds", List.of(54, 56));
		payload.put("phonenumber", "5551234");
		return DoitTestSupport.task(id, 2083, "Call Sam", payload);
	}

	static TaskDetailActivity doIt(String id) {
		TaskDetailActivity a = DoitTestSupport.openTask(id);
		DoitTestSupport.page("JSExecuteTask", EdoUtilities.objToJsonString(DoitTestSupport.stored(id)),
				"{\"taskId\":\"" + id + "\",\"taskType\":2083}");
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());
		shadowOf(a).receiveResult(call, Activity.RESULT_OK, null);
		return a;
	}

	/** Action 56 needs the user's name: the app asks for it before the server is called. */
	static void giveName() {
		EdoTestHelper.waitFor("the name dialog", () -> ShadowDialog.getLatestDialog() != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_firstname)).setText("Bob");
		((EditText) d.findViewById(R.id.edit_lastname)).setText("Stone");
		d.findViewById(R.id.user_info_ok).performClick();
	}

	@Test
	public void doItRunsClientActionAsksForNameThenSchedulesAndCompletesAndCancelUnschedules() {
		DoitTestSupport.login(USER, "secret1", List.of(card("c1")));
		TaskDetailActivity a = doIt("c1");

		giveName();

		EdoTestHelper.waitFor("the scheduled action", () -> EdoTestHelper.server().getScheduledActions(USER).size() == 1);
		Map<String, Object> s = EdoTestHelper.server().getScheduledActions(USER).get(0);
		assertEquals("c1", s.get("taskId"));
		assertEquals(2083, s.get("doId"));
		EdoTestHelper.waitFor("the card completed", () -> DoitTestSupport.stored("c1").state == 6);
		assertTrue(a.isFinishing());

		// The card page's cancel: confirm, then the server unschedules it.
		TaskDetailActivity b = DoitTestSupport.openTask("c1");
		DoitTestSupport.page("JSCancelTask", "{}", "{}");
		DoitTestSupport.press(b, "confirm", 1);
		EdoTestHelper.waitFor("the unschedule", () -> EdoTestHelper.server().getScheduledActions(USER).isEmpty());
		Map<String, Object> last = EdoTestHelper.server().getExecutedActions()
				.get(EdoTestHelper.server().getExecutedActions().size() - 1);
		assertEquals("unscheduleAction", last.get("kind"));
		assertEquals(USER, last.get("userName"));
	}
}
