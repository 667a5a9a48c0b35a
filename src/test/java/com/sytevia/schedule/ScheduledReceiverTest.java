package com.sytevia.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sytevia.dal.EdoScheduleDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** One alarm waits for the earliest reminder; when it goes off the reminder is notified and the next armed. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledReceiverTest {

	private static Task reminder(String title) {
		for (Task t : EdoSmartTaskDAL.getInstance().getTasksByType(2083)) {
			if (title.equals(t.title)) {
				return t;
			}
		}
		throw new AssertionError("no reminder " + title);
	}

	@Test
	public void alarmNotifiesEarliestReminderAndArmsTheNext() {
		IEdoDataService service = EdoTestHelper.dataService();
		Context app = EdoTestHelper.app();
		long now = System.currentTimeMillis() / 1000;
		service.addReminder(now + 7200, "Later one");
		service.addReminder(now + 3600, "Sooner one");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// One alarm, for the sooner reminder.
		assertEquals(1, EdoTestHelper.alarms(ScheduledReceiver.class).size());
		ShadowAlarmManager.ScheduledAlarm alarm = EdoTestHelper.alarms(ScheduledReceiver.class).get(0);
		assertEquals((now + 3600) * 1000, alarm.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

		// It goes off: the reminder's notification, default sound and vibration, opening its detail.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Task sooner = reminder("Sooner one");
		Notification first = notifications.getNotification(1);
		assertEquals("Sooner one", shadowOf(first).getContentTitle().toString());
		assertTrue((first.defaults & Notification.DEFAULT_SOUND) != 0);
		Intent open = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(TaskDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(sooner.getTaskId(), open.getStringExtra("TASK_ID"));
		assertEquals(EdoScheduledEntity.STATUS_DONE, EdoScheduleDAL.query(sooner.getTaskId()).status);

		// The next is armed; with ring "null" it goes off silently, in the next notification slot.
		assertEquals(1, EdoTestHelper.alarms(ScheduledReceiver.class).size());
		alarm = EdoTestHelper.alarms(ScheduledReceiver.class).get(0);
		assertEquals((now + 7200) * 1000, alarm.getTriggerAtMs());
		EdoUtilities.setPref("ring", "null");
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification second = notifications.getNotification(2);
		assertEquals("Later one", shadowOf(second).getContentTitle().toString());
		assertEquals(0, second.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
		assertNull(second.sound);
		assertEquals(2, notifications.size());
	}

	@Test
	public void proposedReminderMovedToALaterTimeIsArmedForTheNewTime() throws Exception {
		IEdoDataService service = EdoTestHelper.dataService();
		long now = System.currentTimeMillis() / 1000;
		// A reminder as the server proposes it (state 1).
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree(
				"[{\"taskId\":\"r1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Call Ann\","
				+ "\"dueDate\":\"" + (now + 3600) + "\"}]"));
		assertEquals((now + 3600) * 1000, EdoTestHelper.alarms(ScheduledReceiver.class).get(0).getTriggerAtMs());

		Task moved = service.getTaskById("r1");
		moved.dueDate = now + 7200;
		service.updateTask(moved, false);

		assertEquals(EdoScheduledEntity.STATUS_SCHEDUING, EdoScheduleDAL.query("r1").status);
		assertEquals(1, EdoTestHelper.alarms(ScheduledReceiver.class).size());
		assertEquals((now + 7200) * 1000, EdoTestHelper.alarms(ScheduledReceiver.class).get(0).getTriggerAtMs());
	}
}
