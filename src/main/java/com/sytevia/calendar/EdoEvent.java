package com.sytevia.calendar;

import android.provider.CalendarContract;

import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;

/**
 * One occurrence of a calendar event, as EdoCalendarHelper reads it from the Instances and Events
 * tables. Dates are in seconds.
 */
public class EdoEvent {
	/** Instances row id; 0 for a row read from the Events table. */
	public long id;
	public long eventId;

	public String title;
	public String notes;
	public String location;
	/** The event's sync id, "" when it has none. */
	public String eventIdentifier;
	/** ACCOUNT_NAME of the event's calendar. */
	public String calName;
	public String ownerName;
	public String accountType;
	public String timeZone;
	public String host;
	/** "Busy", "Maybe" or "Free". */
	public String availability;
	public String repeat;

	/** Begin and end of this occurrence. */
	public long dueDate;
	public long endDate;
	/** DTSTART and DTEND of the event row. */
	public long dtStart;
	public long dtEnd;
	public long lastModifiedDate;
	public long creationDate;

	public boolean isAllDay;
	public boolean isUserDeclined;
	public int eventColor;
	public int hasAlarm;

	/** Attendees other than the organizer: name, Email (when known) and status. */
	public List<HashMap<String, Object>> attendees;

	/**
	 * Text of an attendee status (CalendarContract.Attendees.ATTENDEE_STATUS_*).
	 */
	public static String getStatusString(int status) {
		switch (status) {
		case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
			return "Accepted";
		case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
			return "Declined";
		case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED:
			return "Invited";
		case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
			return "Tentative";
		default:
			return "None";
		}
	}

	@Override
	public String toString() {
		return EdoUtilities.objToJsonString(this);
	}
}
