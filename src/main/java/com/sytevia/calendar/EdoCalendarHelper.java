/*
 * Wraps the Android calendar provider so the app can create, replace, delete and open events,
 * check whether events or occurrences exist, and read calendars, events, occurrences and attendees
 * into EdoCalendar and EdoEvent objects. Reads start at getCalendarEvents, which expands a time
 * range into occurrences, batch-loads the parent event rows for those ids within the chosen
 * calendars, merges the two, then batch-loads attendees and organizers. The calendar used for new
 * events and the list of hidden accounts come from the stored preferences "default_calendar" and
 * "calendar_accounts_hide", matched against the provider's calendar list. EdoEvent times are held
 * in seconds while the provider uses milliseconds, so reads divide by 1000 and isInstanceExist
 * multiplies back.
 */
package com.sytevia.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("NewApi")
public final class EdoCalendarHelper {
	
	/**
	 * Column-name keys for calendar rows; getExcludedAccount uses three of them to read the
	 * ContentValues built by listCalendars, and readEvents uses KEY_OWNERACCOUNT to look up the
	 * owner column in event cursors.
	 */
	public static String KEY_OWNERACCOUNT = CalendarContract.Calendars.OWNER_ACCOUNT;
	public static String KEY_ACCOUNT_NAME = CalendarContract.Calendars.ACCOUNT_NAME;
	public static String KEY_DISPLAY_NAME = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
	public static String KEY_ACCOUNT_TYPE = CalendarContract.Calendars.ACCOUNT_TYPE;
	public static String KEY_CAL_COLOR = CalendarContract.Calendars.CALENDAR_COLOR;
	
    static final String[] ACCOUNT_PROJECTION = new String[] {
    	CalendarContract.Calendars._ID,
    	CalendarContract.Calendars.ACCOUNT_NAME,
    	CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.OWNER_ACCOUNT,
    };
    
    /**
     * Columns requested by loadCalendarEvent from the events table on API 16 and above. readEvents
     * looks columns up by name, so the order here can change freely.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
		CalendarContract.Events._ID,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.EVENT_LOCATION,
		KEY_OWNERACCOUNT,
			CalendarContract.Events.ACCOUNT_NAME,
		CalendarContract.Events.ACCOUNT_TYPE,
			CalendarContract.Events.EVENT_TIMEZONE,
			CalendarContract.Events.ORGANIZER,
			CalendarContract.Events._SYNC_ID,
			CalendarContract.Events.AVAILABILITY,
			CalendarContract.Events.ALL_DAY,
			CalendarContract.Events.SELF_ATTENDEE_STATUS,
			CalendarContract.Events.DISPLAY_COLOR,
			CalendarContract.Events.HAS_ALARM,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND,
	};
	
	// Same as EVENT_PROJECTION without the display color, used below API 16
	private static final String[] EVENT_PROJECTION_COMPAT = new String[] {
		CalendarContract.Events._ID,
		CalendarContract.Events.TITLE,
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.EVENT_LOCATION,
		KEY_OWNERACCOUNT,
			CalendarContract.Events.ACCOUNT_NAME,
		CalendarContract.Events.ACCOUNT_TYPE,
			CalendarContract.Events.EVENT_TIMEZONE,
			CalendarContract.Events.ORGANIZER,
			CalendarContract.Events._SYNC_ID,
			CalendarContract.Events.AVAILABILITY,
			CalendarContract.Events.ALL_DAY,
			CalendarContract.Events.SELF_ATTENDEE_STATUS,
			CalendarContract.Events.HAS_ALARM,
			CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND,
	};
	
	/**
	 * Adds an event to the chosen calendar, plus an optional reminder and one attendee row per
	 * contact. Returns the new event's content URI as a string, or an empty string when the
	 * provider lists no calendars whose owner account equals their account name.
	 */
	@SuppressLint("InlinedApi")
	public static String insertEvent(String title, 
			 						 String description,
			 						 long startMillis,
			 						 long endMillis,
			 						 String location,
			 						 boolean hasAlarm,
			 						 int alertBeforeMinutes,
			 						 final List<HashMap<String, String>> contacts) {
		// Starts empty so the early return below yields "" when there is no calendar to write to.
		String calID = "";
    	Context context = AQUtility.getContext();
    	// Only calendars whose owner account equals their account name are candidates for new
    	// events.
    	List<ContentValues> cals = EdoCalendarHelper.listCalendars(true);
    	if (cals.size() == 0) {
    		return calID;
    	} else {
    		// The stored preference keeps the calendar id before the first ';'. For example,
    		// "12;Work" gives "12"; if no candidate calendar has id 12, the first candidate is
    		// used.
    		String calName = EdoUtilities.getPref("default_calendar");
    		if (!TextUtils.isEmpty(calName)) {
    			calID = calName.split(";")[0];
    			int i = 0;
    			for (; i < cals.size(); i++) {
    				// Events._ID and Calendars._ID are both the BaseColumns "_id" key, so this
    				// reads the calendar id that listCalendars stored.
    				if (calID.equals(cals.get(i).getAsString(CalendarContract.Events._ID))) {    					
    					break;
    				}
    			}
    			// The loop ran to the end without a match, so the stored id no longer names a
    			// usable calendar.
    			if (cals.size() == i) {    				
    				calID = cals.get(0).getAsString(CalendarContract.Events._ID);
    			}
    		} else {
    			calID = cals.get(0).getAsString(CalendarContract.Events._ID); 	    			
    		}    		
    	}
    	
    	ContentResolver contentResolver = context.getContentResolver();
    	ContentValues values = new ContentValues();
    	values.put(Events.TITLE, title);
    	values.put(Events.DESCRIPTION, description);
    	values.put(Events.CALENDAR_ID, calID);
    	values.put(Events.DTSTART, startMillis);
    	values.put(Events.DTEND, endMillis);
    	values.put(Events.EVENT_LOCATION, location);
    	values.put(Events.HAS_ALARM, hasAlarm ? 1 : 0);
    	// The provider requires a time zone on every inserted event, and the device default is
    	// taken here.
    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    		
    	Uri uri = contentResolver.insert(Events.CONTENT_URI, values);
    	// The id parsed from the new row's URI links the reminder and attendee rows that follow to
    	// this event.
    	long eventID = ContentUris.parseId(uri);
    	if (hasAlarm) {
    		ContentValues reminderValues = new ContentValues();
    		// A reminder row is added only when hasAlarm is set, firing alertBeforeMinutes before
    		// the event start.
    		reminderValues.put(Reminders.EVENT_ID, eventID);
    		reminderValues.put(Reminders.MINUTES, alertBeforeMinutes);
    		Uri reminderUri = contentResolver.insert(Reminders.CONTENT_URI, reminderValues);
    		EdoLog.d("Calendar", "Reminder URI" + reminderUri.toString());
    	}
    	if (contacts != null) {
        	// Each contact map is read through the keys "name" and "Email", the same keys
        	// loadAttendees writes, so attendee lists read back from the provider can be passed in
        	// again.
        	for (int i=0; i < contacts.size(); i++) {
            	values = new ContentValues();
            	values.put(Attendees.EVENT_ID, eventID);
            	HashMap<String, String> contact = contacts.get(i);
            	String contactName = contact.get("name");
            	String contactMail = contact.get("Email");
            	// An attendee with no name but with an email gets the email as its display name.
            	if ((contactName==null || contactName.length() == 0) && contactMail != null) {
            		contactName = contactMail;
            	}
            	values.put(Attendees.ATTENDEE_NAME, contactName);
            	values.put(Attendees.ATTENDEE_EMAIL, contactMail);
            	Uri attendeeUri = contentResolver.insert(Attendees.CONTENT_URI, values);
            	EdoLog.i("Calendar", attendeeUri.toString());
            }
    	}
    	return uri.toString();
	}
	
	/**
	 * Replaces an event by deleting it and inserting a new one with the given data, so the result
	 * names a new event id rather than eventId. Returns null when the delete did not remove
	 * exactly one row, and otherwise whatever insertEvent returns, which may be "" if no calendar
	 * is available.
	 */
	public static String updateEvent(long eventId, 
			 String title,
			 String description,
			 long startDate,
			 long endDate,
			 String location,
			 boolean hasAlarm,
			 int alertBeforeMinutes,
			 List<HashMap<String, String>> contacts) {
    	return deleteEvent(eventId)
    			? insertEvent(title, description, startDate, endDate, location, hasAlarm, alertBeforeMinutes, contacts)
    			: null;
	}
    
	/**
	 * Deletes one event by id and returns true only when exactly one row was removed. A provider
	 * exception leaves rows at -1, so the result is then false.
	 */
	public static boolean deleteEvent(long eventId) {
		Context context = AQUtility.getContext();
		Uri deleteUri = null;
    	Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
    	ContentUris.appendId(builder, eventId);
    	
    	deleteUri = builder.build();
    	int rows = -1;
    	
    	try {
    	rows = context.getContentResolver().delete(deleteUri, null, null);
    	} catch (Exception e) {
    		e.printStackTrace();
    		EdoReporting.logError("deleteEvent", e.getMessage());
    	}

    	return rows == 1;
	}

	/**
	 * Opens the given event in the calendar app.
	 *
	 * @param context Activity context
	 * @param eventId ID of the calendar entry.
	 */
	public static void showCalendar(FragmentActivity context, long eventId, long beginTime, long endTime) {
		// On HTC devices the calendar app's launch intent is used instead of a view intent for the
		// event. If that package is not installed, getLaunchIntentForPackage returns null, the
		// next call throws, and the catch shows the no-calendar-client alert.
		try {
			Intent intent;
			if (Build.MANUFACTURER.toUpperCase(Locale.US).contains("HTC")) {
				intent = context.getPackageManager().getLaunchIntentForPackage("com.htc.calendar");
			} else {
				Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
				intent = new Intent(Intent.ACTION_VIEW).setData(uri);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The begin and end extras tell the calendar app which occurrence of a repeating event
			// to show.
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
			context.startActivity(intent);
		} catch (Exception e) {
			EdoDialogHelper.alert(context, R.string.has_no_calendar_client);
		}
	}
	
    /**
     * Reports whether an event row with this id exists and is not flagged as deleted. Rows flagged
     * deleted are excluded from the count. Any query failure is logged and yields false.
     */
    public static boolean isEventExist(Context context, long eventID) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[] { 
            CalendarContract.Events._ID,
            };
         
            String filter = CalendarContract.Events._ID + "=? " + " and " 
            			  + CalendarContract.Events.DELETED + "=0";
            String[] filter_arg = new String[] { String.valueOf(eventID) };
            cursor = resolver.query(CalendarContract.Events.CONTENT_URI, projection, filter, filter_arg, null);
         
            int count = 0;
            if (null != cursor) {
                count = cursor.getCount();
            }
            return count > 0;
        } catch (Exception e) {
        	e.printStackTrace();
        	EdoReporting.logError("isEventExist", e.getMessage());
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }
	
	/**
	 * Finds the local event id for a sync id and returns -1 when nothing matches, the id is empty,
	 * or the query fails.
	 */
	public static long getEventIdBySyncId(Activity context, String syncID) {
		ContentResolver resolver = null;
     
        Cursor cursor = null;
        long eventId = -1;
        String[] projection = new String[] { 
        CalendarContract.Events._ID,
        };
        
        // Anything from the first '@' onward is dropped, but only when the '@' is not the first
        // character. For example, "abc@host" becomes "abc", while "@host" is kept unchanged.
        int index = syncID.indexOf("@");
        if (index >= 1) {
        	syncID = syncID.substring(0, index);
        }
        
        String filter = CalendarContract.Events._SYNC_ID + " LIKE ?";
        // The leading '%' makes LIKE match any stored sync id that ends with the trimmed value, so
        // provider ids carrying an extra prefix still match.
        String[] filter_arg = new String[] { "%" + syncID };
        
        if (!TextUtils.isEmpty(syncID)) {	            
        	try {
	            resolver = context.getContentResolver();
	            cursor = resolver.query(CalendarContract.Events.CONTENT_URI, projection, filter, filter_arg, null);
	         
	            // When several events match, only the first row the cursor returns is used.
	            if (null != cursor && cursor.getCount() > 0) {
	                cursor.moveToNext();
	                eventId = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID));
	            }
        	} catch (Exception e) {
        		e.printStackTrace();
        		EdoReporting.logError("getEventIdBySyncId", e.getMessage());
        	} finally {
        		if (null != cursor && !cursor.isClosed()) {
        			cursor.close();
        		}
        	}
        }
        return eventId;
	}

	/**
	 * Returns every provider calendar whose owner account, account name and account type, joined
	 * with nothing between them, are not in the excluded-account list from getExcludedAccount. An
	 * empty exclusion list returns all calendars.
	 */
	public static List<EdoCalendar> getIncludedCalendar() {
		List<EdoCalendar> includedCals = new ArrayList<EdoCalendar>();
		List<EdoCalendar> allCals = listCalendars2(false);
		String[] hiddenAccounts = EdoCalendarHelper.getExcludedAccount();
		
		if (hiddenAccounts != null && hiddenAccounts.length > 0) {
			for (EdoCalendar cal : allCals) {
				String ownerAccount = cal.ownerAccount;
				String accountName = cal.account_name;
				String accountType = cal.account_type;
				boolean hide = false;
					if (hiddenAccounts != null) {
						for (int i = 0; i < hiddenAccounts.length; i++) {
							if (hiddenAccounts[i].equals(ownerAccount + accountName + accountType)) {
								hide = true;
								break;
							}
						}
					}
				if (!hide) {
					includedCals.add(cal);
				}
			}
		} else {
			includedCals.addAll(allCals);
		}
		
		return includedCals;
	}
	
	/**
	 * Builds the events shown for a time range. Occurrences come from the instances table. Their
	 * parent event rows are loaded in one query limited to the calendar ids in normalCals, and
	 * attendees and organizers are loaded in a second query. An occurrence whose parent row is not
	 * returned, for example because its calendar is not in normalCals, is dropped from the result.
	 */
	public static List<EdoEvent> getCalendarEvents(List<Long> normalCals, long fromDate, long toDate) {
		List<EdoEvent> events = EdoCalendarHelper.getCalendarInstances(fromDate, toDate);
		List<Long> eventIdList = new ArrayList<Long>();
		
		for (EdoEvent edoEvent : events) {
    		// A repeating event yields several occurrences with the same event id, so each id is
    		// collected once to keep the IN list short.
    		if (!eventIdList.contains(edoEvent.eventId)) {
    			eventIdList.add(edoEvent.eventId);
    		}
    	}
    	
    	Map<Long, EdoEvent> calendarEvent = EdoCalendarHelper.loadCalendarEvent(normalCals, eventIdList, fromDate, toDate);
    	List<EdoEvent> returnedEvents = new ArrayList<EdoEvent>();
    	
    	// Event-level fields are copied onto each occurrence, so occurrences of one event share
    	// its title, time zone and so on while keeping their own dueDate and endDate.
    	for (EdoEvent event : events) {
    		EdoEvent edoEvent = calendarEvent.get(event.eventId);
    		if (edoEvent != null) {
    			event.notes = edoEvent.notes;
    			event.location = edoEvent.location;
    			event.title = edoEvent.title;
    			event.eventIdentifier = edoEvent.eventIdentifier;
    			event.calName = edoEvent.calName;
    			event.ownerName = edoEvent.ownerName;
    			event.accountType = edoEvent.accountType;
    			event.timeZone = edoEvent.timeZone;
    			event.host = edoEvent.host;
    			event.availability = edoEvent.availability;
    			event.repeat = edoEvent.repeat;
    			event.isAllDay = edoEvent.isAllDay;
    			event.isUserDeclined = edoEvent.isUserDeclined;
    			event.eventColor = edoEvent.eventColor;
    			event.hasAlarm = edoEvent.hasAlarm;
    			event.dtStart = edoEvent.dtStart;
    			event.dtEnd = edoEvent.dtEnd;
    			
    			returnedEvents.add(event);
    		}	
		}
    	
    	Map<Long, String> hostMap = new HashMap<Long, String>();
    	// loadAttendees fills hostMap with organizer names. A host found there overrides the
    	// organizer column copied above, while events without an organizer attendee keep that
    	// column value.
    	Map<Long, List<HashMap<String, Object>>> attendeesList = loadAttendees(returnedEvents, hostMap);
    	
    	for (EdoEvent event : returnedEvents) {
    		List<HashMap<String, Object>> att = attendeesList.get(event.eventId);
    		if (att != null) {
    			event.attendees = att;
    		}
    		String host = hostMap.get(event.eventId);
    		if (host != null) {
    			event.host = host;
    		}
    	}
    	
    	return returnedEvents;
	}
	
	/**
	 * Loads event rows, keyed by event id, that are not flagged deleted, limited to the given
	 * calendar ids and event ids when those lists are non-empty. Returns an empty map when the
	 * query fails. The date arguments do not enter the query.
	 */
	public static Map<Long, EdoEvent> loadCalendarEvent(List<Long> normalCals,
														List<Long> targetEventID,
														long dueDate,
														long endDate) {
		Map<Long, EdoEvent> events_map = new HashMap<Long, EdoEvent>();
		Cursor cursor = null;
		try {
		
			// The filter is built as literal SQL, for example "(deleted = 0) and (calendar_id in
			// (3,5)) and (_id in (10,11))". This is possible because every id is a Long and prints
			// as digits only.
			StringBuilder where = new StringBuilder();
			where.append("(" + CalendarContract.Calendars.DELETED +  " = 0)");
	
			
			if (normalCals != null && !normalCals.isEmpty()) {
				where.append(" and ").append("(").append(CalendarContract.Events.CALENDAR_ID).append(" in (");
				for (int i = 0; i < normalCals.size(); i++) {
					if (i == 0) {
						where.append(normalCals.get(i));
					} else {
						where.append(",").append(normalCals.get(i));
					}
				}
				where.append(")").append(")");
			}
			
			if (targetEventID != null && !targetEventID.isEmpty())
			{
				where.append(" and (")
					 .append(CalendarContract.Events._ID)
					 .append(" in (");
				boolean first = true;
				for (long id : targetEventID) {
					if (first) {
						first = false;
					} else {
						where.append(",");
					}
					where.append(id);
				}
				where.append("))");
			}
			
			android.content.ContentResolver cr = AQUtility.getContext().getContentResolver();
			// Devices below API 16 get the projection without the display color, and readEvents
			// then falls back to a fixed color.
			cursor = cr.query(CalendarContract.Events.CONTENT_URI, 
							   Build.VERSION.SDK_INT < 16 ? EVENT_PROJECTION_COMPAT : EVENT_PROJECTION, 
							   where.toString(), 
							   null, 
							   null);
			
			return readEvents(cursor);
		} catch (Exception e) {
            e.printStackTrace();
            EdoReporting.logError("Calendar", e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            EdoReporting.logError("Calendar", e.getMessage());
        } finally {
			if (cursor != null)
				cursor.close();
		}
		
		return events_map;
	}
	
	/**
	 * Lists every occurrence overlapping fromDate..toDate, both in epoch milliseconds and appended
	 * as path segments to the instances URI, sorted by start time. Returns an empty list when the
	 * query fails or memory runs out.
	 */
	public static List<EdoEvent> getCalendarInstances(long fromDate, long toDate) {
        Cursor cursor = null;
        try {
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, fromDate);
            ContentUris.appendId(builder, toDate);
    
            final ContentResolver cr = AQUtility.getContext().getContentResolver();
    
            final String[] projection = new String[] { 
                    /* 0 */CalendarContract.Instances._ID,
                    /* 1 */CalendarContract.Instances.EVENT_ID,
                    /* 2 */CalendarContract.Instances.BEGIN,
                    /* 3 */CalendarContract.Instances.END,
            };
            
            cursor = cr.query(builder.build(), projection, null, null, "begin asc");
            return readInstances(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            EdoReporting.logError("Calendar", e.getMessage());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            EdoReporting.logError("Calendar", e.getMessage());
            System.gc();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        
        return new ArrayList<EdoEvent>();
	}
	
    /**
     * Turns each instance row into an EdoEvent holding only the instance id, the parent event id
     * and its begin and end. The remaining fields are filled later by getCalendarEvents.
     */
    private static List<EdoEvent> readInstances(Cursor cursor) {
    	List<EdoEvent> events = new ArrayList<EdoEvent>();
        if(cursor.getCount() > 0)
        {
            final int EVENT_ID = cursor.getColumnIndex(CalendarContract.Instances._ID);
            final int EVENT_TRIGGER_EVENT_ID = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
            final int INSTANCES_DTSTART = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
            final int INSTANCES_DTEND = cursor.getColumnIndex(CalendarContract.Instances.END);
            
            while(cursor.moveToNext()) {
            	EdoEvent event = new EdoEvent();
            	event.id = cursor.getLong(EVENT_ID);
            	event.eventId = cursor.getLong(EVENT_TRIGGER_EVENT_ID);
            	event.dueDate = cursor.getLong(INSTANCES_DTSTART);
            	event.endDate = cursor.getLong(INSTANCES_DTEND);
            	// Instance times come in milliseconds and EdoEvent keeps seconds, so integer
            	// division drops the sub-second part. For example, 1,500,999 ms becomes 1500.
            	event.dueDate = event.dueDate / 1000;
            	event.endDate = event.endDate / 1000;
            	events.add(event);
            }
        }
        return events;
    }
    
    /**
     * Maps each event row to an EdoEvent keyed by event id, so a repeated id keeps only the last
     * row. Returns an empty map for a null or empty cursor.
     */
    static Map<Long, EdoEvent> readEvents(Cursor event_cursor) {
    	Map<Long, EdoEvent> events = new HashMap<Long, EdoEvent>();
        if(event_cursor != null && event_cursor.getCount() > 0)
        {
            final int EVENT_ID = event_cursor.getColumnIndex(CalendarContract.Events._ID);
            final int TITLE = event_cursor.getColumnIndex(CalendarContract.Events.TITLE);
            final int DESCRIPTION = event_cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
            final int EVENT_LOCATION = event_cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
            final int EVENT_TYPE = event_cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_TYPE);
			final int ACC_NAME = event_cursor.getColumnIndex(CalendarContract.Events.ACCOUNT_NAME);
			final int OWNER_ACC = event_cursor.getColumnIndex(KEY_OWNERACCOUNT);
			final int EVENT_TIMEZONE = event_cursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
			final int HOST_COLUMN = event_cursor.getColumnIndex(CalendarContract.Events.ORGANIZER);
			final int IDENTIFIER_COLUMN = event_cursor.getColumnIndex(CalendarContract.Events._SYNC_ID);
			final int AVAILABILITY_COLUMN = event_cursor.getColumnIndex(CalendarContract.Events.AVAILABILITY);
			final int ALLDAY_COLUMN = event_cursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
			final int SELF_ATTENDEE_COLUMN = event_cursor.getColumnIndex(CalendarContract.Events.SELF_ATTENDEE_STATUS);
			final int COLOR_COLUMN = event_cursor.getColumnIndex(CalendarContract.Events.DISPLAY_COLOR);
			final int HAS_ALARM = event_cursor.getColumnIndex(CalendarContract.Events.HAS_ALARM);

			final int DTSTART = event_cursor.getColumnIndex(CalendarContract.Events.DTSTART);
			final int DTEND = event_cursor.getColumnIndex(CalendarContract.Events.DTEND);

            
            while(event_cursor.moveToNext()) {
            	EdoEvent event = new EdoEvent();
            	// An id of 0 marks this as an event-level record, not an occurrence.
            	// getCalendarEvents copies fields from it but never copies id.
            	event.id = 0;
            	event.eventId = event_cursor.getLong(EVENT_ID);
            	event.notes = event_cursor.getString(DESCRIPTION);
            	event.location = event_cursor.getString(EVENT_LOCATION);
            	event.title = event_cursor.getString(TITLE);
            	event.dtStart = event_cursor.getLong(DTSTART) / 1000;
            	event.dtEnd = event_cursor.getLong(DTEND) / 1000;
            	event.accountType = event_cursor.getString(EVENT_TYPE);
            	event.calName = event_cursor.getString(ACC_NAME);
            	// The owner column is looked up through KEY_OWNERACCOUNT and is read only when the
            	// cursor actually has it.
            	if (OWNER_ACC != -1)
					event.ownerName = event_cursor.getString(OWNER_ACC);
            	event.timeZone = event_cursor.getString(EVENT_TIMEZONE);
            	event.host = event_cursor.getString(HOST_COLUMN);
            	event.eventIdentifier = event_cursor.getString(IDENTIFIER_COLUMN);
            	// A missing sync id becomes an empty string, so later code can use eventIdentifier
            	// without a null check.
            	if (event.eventIdentifier == null) {
            		event.eventIdentifier = "";
            	}
            	int availability = event_cursor.getInt(AVAILABILITY_COLUMN);
            	// The provider availability code becomes a label: busy gives "Busy", tentative
            	// gives "Maybe", and any other value, including free, gives "Free".
            	if (availability == CalendarContract.Events.AVAILABILITY_BUSY) {
            		event.availability = "Busy";
            	} else if (availability == CalendarContract.Events.AVAILABILITY_TENTATIVE) {
            		event.availability = "Maybe";
            	} else {
            		event.availability = "Free";
            	}
            	
            	int hasAlarm = event_cursor.getInt(HAS_ALARM);
            	
            	int attendeeStatus = event_cursor.getInt(SELF_ATTENDEE_COLUMN);
            	if (attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) {
            		event.isUserDeclined = true;
            	} else {
            		event.isUserDeclined = false;
            	}
            	event.isAllDay = event_cursor.getInt(ALLDAY_COLUMN) == 1;
            	// getColumnIndex returns -1 when the color column was not projected, which is the
            	// case with the pre-API 16 projection.
            	if (COLOR_COLUMN != -1)
            		event.eventColor = event_cursor.getInt(COLOR_COLUMN);
            	else 
            		event.eventColor = 0x99cc;
            	event.hasAlarm = hasAlarm;
            	events.put(event.eventId, event);
            }
        }
        return events;
    }
    
    /**
     * Queries the attendees of all given events in one IN query and returns non-organizer
     * attendees grouped by event id, each as a map with "name", "status" and, when non-blank,
     * "Email". Organizers go into hostMap instead; if one event has several, the last row read
     * wins. No query runs when events is empty.
     */
    static Map<Long, List<HashMap<String, Object>>> loadAttendees(List<EdoEvent> events, Map<Long, String> hostMap) {
    	Map<Long, List<HashMap<String, Object>>> attendeesList = new HashMap<Long, List<HashMap<String,Object>>>();

    	if (events.size() > 0) {
	    	StringBuilder eventIDs = new StringBuilder();
	    	boolean first = true;
	    	for (EdoEvent edoEvent : events) {
	    		if (first) {
	    			first = false;
	    		} else {
	    			eventIDs.append(",");
	    		}
	    		eventIDs.append(edoEvent.eventId);
	    	}
	    	    	
			android.content.ContentResolver cr = AQUtility.getContext().getContentResolver();
			String[] projection = new String[] {
	            Attendees._ID,
	            Attendees.EVENT_ID,
	            Attendees.ATTENDEE_NAME,
	            Attendees.ATTENDEE_EMAIL,
	            Attendees.ATTENDEE_STATUS,
				Attendees.ATTENDEE_RELATIONSHIP
	        };
	        String cause = "event_id in (" + (eventIDs.toString()) + ")";
	
			Cursor cr_attendees = null;
	        try {
		        cr_attendees = cr.query(Attendees.CONTENT_URI, projection, cause, null, null);
		        
		        while(cr_attendees.moveToNext()) {
			       // Columns are read by position, so these indexes must match the projection
			       // order: 1 event id, 2 name, 3 email, 4 status, 5 relationship.
			       long id = cr_attendees.getLong(1);
				   int type = cr_attendees.getInt(5); // Attendee Relationship
				   String name = cr_attendees.getString(2);

				   if (type != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
					   List<HashMap<String, Object>> attendess = null;
					   if (attendeesList.containsKey(id)) {
						   attendess = attendeesList.get(id);
					   } else {
						   attendess = new ArrayList<HashMap<String, Object>>();
						   attendeesList.put(id, attendess);
					   }

					   HashMap<String, Object> attendee = new HashMap<String, Object>();
					   attendee.put("name", name);
					   String email = cr_attendees.getString(3);
					   if (email != null && email.length() > 0) {
						   attendee.put("Email", email);
					   }

					   int status = cr_attendees.getInt(4); // Attendee Status
					   attendee.put("status", EdoEvent.getStatusString(status));
					   attendess.add(attendee);
				   } else {
					   hostMap.put(id, name);
				   }
		        }
			} catch (Exception e) {
				e.printStackTrace();
                EdoReporting.logError("Calendar", e.getMessage());
			} catch (OutOfMemoryError e) {
                e.printStackTrace();
                EdoReporting.logError("Calendar", e.getMessage());
            } finally {
				if (cr_attendees != null && !cr_attendees.isClosed()) {
					cr_attendees.close();
				}
			}
    	}
        return attendeesList;
	}

    /**
     * Reports whether the event instId.eventId has an occurrence whose begin and end equal
     * instId's dueDate and endDate exactly. Query failures yield false.
     */
    public static boolean isInstanceExist(Context context, EdoInstance instId)
    {
        ContentResolver resolver = AQUtility.getContext().getContentResolver();
         
        String[] projection = new String[] { CalendarContract.Instances._ID,
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END, };
         
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // EdoEvent times are in seconds, so they are scaled to milliseconds both for the instances
        // URI range and for the exact comparison. For example, dueDate 1500 gives 1,500,000.
        long dtstart = instId.dueDate * 1000;
        long dtend = instId.endDate * 1000;
        ContentUris.appendId(builder, dtstart);
        ContentUris.appendId(builder, dtend);
         
        Uri uri = builder.build();
        Cursor cursor = null;
         
         try{
            cursor = resolver.query(uri, projection, CalendarContract.Instances.EVENT_ID + "=?", 
            		new String[]{String.valueOf(instId.eventId)}, null);
             
            int index_begin = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
            final int INSTANCES_DTEND = cursor.getColumnIndex(CalendarContract.Instances.END);
             
             boolean exist_flag = false;
             while(cursor.moveToNext()){
                 long dtstart_local = cursor.getLong(index_begin);
                 long dtend_local = cursor.getLong(INSTANCES_DTEND);
                 if(dtstart==dtstart_local && dtend==dtend_local){
                     exist_flag = true;
                     break;
                 }
             }
            return exist_flag;
        } catch (Exception e) {
        	e.printStackTrace();
        	EdoReporting.logError("isInstanceExist", e.getMessage());
        }finally{
            if(cursor!=null)
                cursor.close();
        }
        return false;
    }
	
    /**
     * Returns each calendar row as ContentValues keyed by column name, with every value read as a
     * string. With ownerOnly set, only calendars whose owner account equals their account name are
     * returned. Failures give an empty or partial list.
     */
    public static List<ContentValues> listCalendars(boolean ownerOnly) {
        ContentResolver cr = AQUtility.getContext().getContentResolver();
        List<ContentValues> calendars = new ArrayList<ContentValues>();
        Cursor cursor = null;
        try {
        	String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
           };
        	
		    // The right-hand side names a column, not a quoted value, so the provider compares the
		    // two columns of each row.
		    String filter = ownerOnly ? 
		    		 CalendarContract.Calendars.OWNER_ACCOUNT + " = " + "account_name"
		    		 : null;

            cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, 
        			projection, filter, null, null);
            while (cursor.moveToNext()) {
            	int count = cursor.getColumnCount();
            	ContentValues cv = new ContentValues();
            	for (int i=0; i < count; i++) {
            		cv.put(cursor.getColumnName(i), cursor.getString(i));
            	}
	    		calendars.add(cv);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        } finally {
        	if (cursor != null) cursor.close();
        }
        return calendars;
    }
    
    /**
     * Same query and ownerOnly rule as listCalendars, but it also asks for the calendar's internal
     * name and fills typed EdoCalendar objects.
     */
    public static List<EdoCalendar> listCalendars2(boolean ownerOnly) {
        ContentResolver cr = AQUtility.getContext().getContentResolver();
        
        List<EdoCalendar> calendars = new ArrayList<EdoCalendar>();
        Cursor cursor = null;
        try {
        	String[] projection = new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.OWNER_ACCOUNT,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.ACCOUNT_TYPE,
        	};
        	
		    String filter = ownerOnly ? 
		    		 CalendarContract.Calendars.OWNER_ACCOUNT + " = " + "account_name"
		    		 : null;

            cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, 
        			projection, filter, null, null);
            final int calendarId_index = cursor.getColumnIndex(CalendarContract.Calendars._ID);
    		final int column_ownerAccount = cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
    		final int column_displayname = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
    		final int column_accoutName = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
    		final int column_accountType = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
    		final int column_name = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
    		
            while (cursor.moveToNext()) {
	    		EdoCalendar calendar = new EdoCalendar();
		    	calendar.id = cursor.getLong(calendarId_index);
		    	calendar.name = cursor.getString(column_name);
		    	calendar.account_name = cursor.getString(column_accoutName);
		    	calendar.account_type = cursor.getString(column_accountType);
		    	calendar.ownerAccount = cursor.getString(column_ownerAccount);
		    	calendar.calendar_displayName = cursor.getString(column_displayname);
	    		calendars.add(calendar);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } catch (OutOfMemoryError e) {
        	e.printStackTrace();
        } finally {
        	if (cursor != null) cursor.close();
        }
        return calendars;
    }

	/**
	 * Returns the keys of calendars to hide, each being owner account, account name and account
	 * type joined with nothing between them. A stored empty string means hide nothing, and a
	 * stored non-empty value is split on ';'.
	 */
	public final static String[] getExcludedAccount() {
		String hiddenCals = EdoUtilities.getPref("calendar_accounts_hide");
		String[] accounts;
		// With no preference stored, the default hides every calendar whose account name is
		// non-null and differs from its owner account. For example, owner "o", name "n", type "t"
		// gives the key "ont". This is the same key getIncludedCalendar builds.
		if (hiddenCals == null) {
			List<String> list = new ArrayList<String>();
			List<ContentValues> cals = EdoCalendarHelper.listCalendars(false);
			for (ContentValues contentValues : cals) {
				String ownerAccount = contentValues.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT);
				String name = contentValues.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME);
				String type = contentValues.getAsString(EdoCalendarHelper.KEY_ACCOUNT_TYPE);

				if (name != null && !name.equals(ownerAccount)) {
					list.add(String.format("%s%s%s", ownerAccount, name, type));
				}
			}
			accounts = list.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
		} else {
			if ("".equals(hiddenCals)) {
				accounts = ArrayUtils.EMPTY_STRING_ARRAY;
			} else {
				accounts = hiddenCals.split(";");
			}
		}
		return accounts;
	}
}
