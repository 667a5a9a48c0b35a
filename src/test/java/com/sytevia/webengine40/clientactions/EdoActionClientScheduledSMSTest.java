package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.sytevia.dal.EdoScheduleDAL;
import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.schedule.ScheduledReceiver;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.webengine40.EdoWebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.List;

/** A scheduled SMS is armed as an alarm at its time; ScheduledReceiver handles it when the alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class EdoActionClientScheduledSMSTest {

	@Test
	public void scheduledSmsIsArmedAndHandledWhenItsAlarmFires() {
		DoitTestSupport.login("gil@example.com", "secret5", List.of(DoitTestSupport.task("s1", 2083, "Text Ann", null)));
		TaskDetailActivity a = DoitTestSupport.openTask("s1");
		long at = System.currentTimeMillis() + 60 * 1000L;
		HashMap<String, Object> params = new HashMap<>();
		params.put("smsTo", "5550002");
		params.put("smsText", "Happy birthday!");
		params.put("time", at);

		// The action has no id in getClientAction, so it is built here as getClientAction builds one.
		EdoActionClientScheduledSMS action = new EdoActionClientScheduledSMS();
		action.webHost = new EdoWebHost(a);
		action.task = null;
		action.params = params;
		action.actionId = "scheduledSMS";
		action.execute();

		AlarmManager am = (AlarmManager) EdoTestHelper.app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(at, alarm.getTriggerAtMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		String id = fired.getStringExtra("taskId");
		EdoScheduledEntity armed = EdoScheduleDAL.query(id);
		assertEquals(EdoScheduledEntity.STATUS_SCHEDUING, armed.status);
		assertTrue(armed.params.contains("\"smsTo\":\"5550002\"") && armed.params.contains("Happy birthday!"));

		// Robolectric has no SMS service (SmsManager.divideMessage throws, and the code catches it),
		// so what can be seen is the entry handled and done.
		new ScheduledReceiver().onReceive(EdoTestHelper.app(), fired);
		assertEquals(EdoScheduledEntity.STATUS_DONE, EdoScheduleDAL.query(id).status);
	}
}
