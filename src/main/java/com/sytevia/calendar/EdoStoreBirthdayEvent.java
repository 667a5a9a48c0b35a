package com.sytevia.calendar;

import android.os.AsyncTask;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;
import com.sytevia.utils.DoDiscoveryRules;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stores the events of the Facebook birthday calendars (owner account containing "facebook",
 * name containing "birthday") in the next 60 days as birthday tasks (type 100, payload
 * isFacebook). An occurrence already stored (same streamId eventId-dueDate-endDate, in any state
 * but expired) is skipped. The callback gets the number of new tasks.
 */
public final class EdoStoreBirthdayEvent {
	private static final String TAG = "Calendar";
	private static final long LOOKAHEAD_DAYS = 60;

	private EdoOpHelperCallback callback;

	public EdoStoreBirthdayEvent(EdoOpHelperCallback callBack) {
		callback = callBack;
	}

	public void execute() {
		new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				return storeBirthdays();
			}

			@Override
			protected void onPostExecute(Integer result) {
				EdoLog.d(TAG, "Stored birthday tasks = " + result);
				if (callback != null) {
					callback.callback(0, result, null, null);
				}
			}
		}.execute();
	}

	private int storeBirthdays() {
		List<Long> ids = new ArrayList<Long>();
		for (EdoCalendar cal : EdoCalendarHelper.listCalendars2(false)) {
			if (cal.ownerAccount != null && cal.ownerAccount.contains("facebook")
					&& cal.name != null && cal.name.contains("birthday")) {
				ids.add(cal.id);
			}
		}
		if (ids.size() == 0) {
			EdoLog.d(TAG, "No facebook birthday calendar");
			return 0;
		}

		long start = System.currentTimeMillis() - 15 * 60 * 1000;
		long end = start + LOOKAHEAD_DAYS * 24 * 60 * 60 * 1000;
		List<EdoEvent> events = EdoCalendarHelper.getCalendarEvents(ids, start, end);

		EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
		Set<String> storedIds = new HashSet<String>();
		for (Task task : dal.getTasksByType(Task.TaskTypeFacebookBirthday)) {
			storedIds.add(task.streamId);
		}

		List<Task> tasks = new ArrayList<Task>();
		for (EdoEvent event : events) {
			String streamId = event.eventId + "-" + event.dueDate + "-" + event.endDate;
			if (storedIds.contains(streamId)) {
				continue;
			}
			storedIds.add(streamId);
			tasks.add(createTask(event, streamId));
		}
		if (tasks.size() > 0) {
			dal.storeSmartTask(tasks);
		}
		return tasks.size();
	}

	private static Task createTask(EdoEvent event, String streamId) {
		String title = event.title != null ? event.title : "";
		// Facebook names these events "<name>'s birthday".
		String name = title.replaceFirst("(?i)'s birthday$", "");

		Task task = new Task(UUID.randomUUID().toString());
		task.discover(Task.TaskTypeFacebookBirthday);
		task.payload.put("isFacebook", true);
		task.payload.put("receiverName", name);
		task.payload.put("birthday", event.dueDate);
		task.payload.put("eventId", event.eventId);
		task.payload.put("instId", event.id);
		task.payload.put("eventTitle", title);
		task.payload.put("calName", event.calName);

		task.title = title;
		task.dueDate = event.dueDate;
		task.endDate = event.endDate;
		task.expiryDate = event.endDate;
		task.group = 2;
		task.inputStream = Task.TaskStreamFacebook;
		task.streamId = streamId;
		task.reminder = Task.TaskReminderDayOf;
		task.taskAction = DoDiscoveryRules.getTaskActionFromTaskType(Task.TaskTypeFacebookBirthday);
		task.formatSubtitle();
		return task;
	}
}
