package com.sytevia.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.sytevia.ui30.TaskDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** A push for the logged-in user fetches its task from the server, stores it and notifies; another user's push is dropped. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void pushFetchesTaskAndNotifiesAndOtherUsersPushIsDropped() {
		DoitTestSupport.login("dan@example.com", "secret3", List.of());
		EdoTestHelper.server().addTask("dan@example.com", DoitTestSupport.task("p1", 2083, "Water plants", null));

		push("p2", "eve@example.com", "Not yours");
		push("p1", "dan@example.com", "Time to water the plants");

		NotificationManager nm = (NotificationManager) EdoTestHelper.app().getSystemService(Context.NOTIFICATION_SERVICE);
		EdoTestHelper.waitFor("the notification", () -> !toTaskDetail(nm).isEmpty());
		List<Notification> shown = toTaskDetail(nm);
		assertEquals(1, shown.size());
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("p1", open.getStringExtra("TASK_ID"));
		assertEquals("Time to water the plants", shadowOf(shown.get(0)).getContentText().toString());
		assertNotNull(DoitTestSupport.stored("p1"));
	}

	/** What GCM delivers to the app's receiver. */
	private static void push(String taskId, String user, String message) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		i.putExtra("message", message);
		i.putExtra("notifTitle", "Reminder");
		i.putExtra("id", taskId);
		i.putExtra("taskType", "2083");
		i.putExtra("username", user);
		new GCMBroadcastReceiver().onReceive(EdoTestHelper.app(), i);
	}

	private static List<Notification> toTaskDetail(NotificationManager nm) {
		return shadowOf(nm).getAllNotifications().stream().filter(n -> n.contentIntent != null
				&& shadowOf(n.contentIntent).getSavedIntent().getComponent() != null
				&& TaskDetailActivity.class.getName().equals(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()))
				.collect(Collectors.toList());
	}
}
