// Stand-in for the platform's calendar provider (android.provider.CalendarContract, authority
// "com.android.calendar"), which Robolectric does not have. A test registers it with
// Robolectric.setupContentProvider(EdoCalendarProvider.class, "com.android.calendar").
// It keeps what it is given in an in-memory SQLite database: calendars, events, attendees,
// reminders, and one instance per non-recurring event (begin = dtstart, end = dtend; RRULE is not
// expanded). Supported URIs (each also with ?caller_is_syncadapter=true):
//   calendars, calendars/#, events, events/#, attendees, attendees/#, reminders, reminders/#:
//     query, insert (on the directory URI), update, delete;
//   instances/when/<beginMillis>/<endMillis>: query only, the instances overlapping that range
//     (begin <= end of range and end >= begin of range), with event and calendar columns.
// Events are read through a view with the calendar's account_name, account_type, ownerAccount,
// calendar_displayName and displayColor (the event colour, else the calendar colour). As on the
// device, a delete by an app marks an event that has a _sync_id as deleted (deleted = 1,
// dirty = 1) and removes an event without one; a sync adapter's delete removes it.
package com.sytevia.stubprovider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.List;

public class EdoCalendarProvider extends EdoMemoryProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private static final int CALENDARS = 1;
    private static final int CALENDARS_ID = 2;
    private static final int EVENTS = 3;
    private static final int EVENTS_ID = 4;
    private static final int INSTANCES_WHEN = 5;
    private static final int ATTENDEES = 6;
    private static final int ATTENDEES_ID = 7;
    private static final int REMINDERS = 8;
    private static final int REMINDERS_ID = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDARS_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENTS_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/*/*", INSTANCES_WHEN);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEES_ID);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDERS_ID);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
            + " account_name TEXT, account_type TEXT, ownerAccount TEXT, calendar_color INTEGER,"
            + " calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 1,"
            + " _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,"
            + " description TEXT, eventLocation TEXT, eventTimezone TEXT, dtstart INTEGER, dtend INTEGER,"
            + " allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
            + " availability INTEGER NOT NULL DEFAULT 0, organizer TEXT, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
            + " eventColor INTEGER, _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER, end INTEGER)",
        "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
            + " attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
            + " attendeeRelationship INTEGER NOT NULL DEFAULT 0, attendeeType INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
            + " method INTEGER NOT NULL DEFAULT 0)",
        "CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name,"
            + " Calendars.account_type AS account_type, Calendars.ownerAccount AS ownerAccount,"
            + " Calendars.calendar_displayName AS calendar_displayName, Calendars.calendar_color AS calendar_color,"
            + " COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor"
            + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id",
        "CREATE VIEW view_instances AS SELECT Instances._id AS _id, Instances.event_id AS event_id,"
            + " Instances.begin AS begin, Instances.end AS end, e.calendar_id AS calendar_id, e.title AS title,"
            + " e.description AS description, e.eventLocation AS eventLocation, e.allDay AS allDay,"
            + " e.account_name AS account_name, e.account_type AS account_type, e.ownerAccount AS ownerAccount,"
            + " e.displayColor AS displayColor FROM Instances JOIN view_events e ON Instances.event_id = e._id",
    };

    public EdoCalendarProvider() {
        super(SCHEMA);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == INSTANCES_WHEN) {
            List<String> segments = uri.getPathSegments();
            String[] range = { segments.get(3), segments.get(2) };
            return helper.getReadableDatabase().query("view_instances", projection,
                    and("begin <= ? AND end >= ?", selection), concat(range, selectionArgs), null, null, sortOrder);
        }
        String table = match == EVENTS || match == EVENTS_ID ? "view_events" : table(match);
        return helper.getReadableDatabase().query(table, projection, where(match, selection),
                args(uri, match, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (match != CALENDARS && match != EVENTS && match != ATTENDEES && match != REMINDERS) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(table(match), null, values);
        if (match == EVENTS) {
            expand(db, new long[] { id });
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, selection);
        String[] args = args(uri, match, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match == EVENTS || match == EVENTS_ID) {
            long[] ids = eventIds(db, where, args);
            int count = db.update("Events", values, where, args);
            expand(db, ids);
            return count;
        }
        return db.update(table(match), values, where, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, selection);
        String[] args = args(uri, match, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (match != EVENTS && match != EVENTS_ID) {
            return db.delete(table(match), where, args);
        }
        long[] ids = eventIds(db, where, args);
        int count = 0;
        if (!isSyncAdapter(uri)) {
            ContentValues deleted = new ContentValues();
            deleted.put(CalendarContract.Events.DELETED, 1);
            deleted.put(CalendarContract.Events.DIRTY, 1);
            count = db.update("Events", deleted, and("_sync_id IS NOT NULL", where), args);
            where = and("_sync_id IS NULL", where);
        }
        count += db.delete("Events", where, args);
        for (long id : ids) {
            String[] idArg = { String.valueOf(id) };
            db.delete("Attendees", "event_id = ? AND event_id NOT IN (SELECT _id FROM Events)", idArg);
            db.delete("Reminders", "event_id = ? AND event_id NOT IN (SELECT _id FROM Events)", idArg);
        }
        expand(db, ids);
        return count;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        switch (match) {
        case CALENDARS:
        case CALENDARS_ID:
            return "Calendars";
        case EVENTS:
        case EVENTS_ID:
            return "Events";
        case ATTENDEES:
        case ATTENDEES_ID:
            return "Attendees";
        case REMINDERS:
        case REMINDERS_ID:
            return "Reminders";
        default:
            throw new UnsupportedOperationException("Not supported here: " + match);
        }
    }

    private static boolean isItem(int match) {
        return match == CALENDARS_ID || match == EVENTS_ID || match == ATTENDEES_ID || match == REMINDERS_ID;
    }

    /** The selection, with "_id = ?" added for an item URI. */
    private static String where(int match, String selection) {
        return isItem(match) ? and("_id = ?", selection) : selection;
    }

    /** The selection's arguments, led by the id of an item URI. */
    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        return isItem(match) ? concat(new String[] { uri.getLastPathSegment() }, selectionArgs) : selectionArgs;
    }

    private static long[] eventIds(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("Events", new String[] { "_id" }, where, args, null, null, null);
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /** Rebuilds the instance rows of the given events: one per event that is not deleted. */
    private static void expand(SQLiteDatabase db, long[] ids) {
        for (long id : ids) {
            Object[] idArg = { id };
            db.execSQL("DELETE FROM Instances WHERE event_id = ?", idArg);
            db.execSQL("INSERT INTO Instances (event_id, begin, end) SELECT _id, dtstart, COALESCE(dtend, dtstart)"
                    + " FROM Events WHERE deleted = 0 AND _id = ?", idArg);
        }
    }
}
