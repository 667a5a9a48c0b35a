package com.sytevia.calendar;

import com.sytevia.task.Task;
import com.sytevia.utils.DoDiscoveryRules;

import java.util.UUID;

/**
 * Reminders the user adds by hand: open tasks of type 2083 on the reminder stream.
 */
public final class EdoReminder {

	private EdoReminder() {
	}

	/**
	 * A new open reminder due at dueDate (seconds), notified at that time. It expires an hour
	 * after it is due, as Task.isExpired counts it.
	 */
	public static Task create(long dueDate, String title) {
		Task task = new Task(UUID.randomUUID().toString());
		task.discover(Task.TaskTypeReminders);
		task.accept();

		task.title = title;
		task.dueDate = dueDate;
		task.expiryDate = dueDate + 3600;
		task.reminder = Task.TaskReminderDayOf;
		task.group = 2;
		task.recurringCompletionCounter = -1;
		task.inputStream = Task.TaskStreamReminder;
		task.taskAction = DoDiscoveryRules.getTaskActionFromTaskType(Task.TaskTypeReminders);
		task.formatSubtitle();
		return task;
	}
}
