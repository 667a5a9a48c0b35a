package com.sytevia.schedule;

/**
 * One row of scheduled_table: an alarm for a task (reminder notification or scheduled SMS).
 * time is in milliseconds; params is JSON text; a new entity waits (STATUS_SCHEDUE).
 */
public class EdoScheduledEntity {
	/** Waiting to be armed. */
	public static final int STATUS_SCHEDUE = 0;
	/** Alarm armed. */
	public static final int STATUS_SCHEDUING = 1;
	public static final int STATUS_CANCEL = 2;
	public static final int STATUS_DONE = 3;

	public long id;
	public String taskId;
	public long time;
	public int status = STATUS_SCHEDUE;
	public String params;
}
