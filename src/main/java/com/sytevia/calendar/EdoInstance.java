package com.sytevia.calendar;

/**
 * One occurrence of an event: instance row id, event id, and begin and end in seconds.
 */
public class EdoInstance {
	public long instId;
	public long eventId;
	public long dueDate;
	public long endDate;
}
