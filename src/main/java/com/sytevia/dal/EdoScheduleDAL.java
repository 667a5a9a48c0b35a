/*
 * Persists scheduled task entries (task ID, time, status, params) and picks which one to act on.
 * insert and update write under EdoDatabaseHelper.write_lock and copy the same four fields. pop,
 * current and query read without the lock, and each builds at most one entity from the first
 * matching row. pop looks forward from five minutes ago across both scheduling statuses, current
 * takes the latest STATUS_SCHEDUING entry, and query looks up an entry by task ID.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.utils.EdoLog;

public class EdoScheduleDAL
{
    static final String TAG = EdoScheduleDAL.class.getSimpleName();

    // Database table
    public static final String SCHEDULED_TABLE = "scheduled_table";

    // Database creation SQL statement
    public static String CREATE_SCHEDULED_TABLE = "CREATE TABLE " + SCHEDULED_TABLE
            + " ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "[taskId] TEXT, "
            + "[time] INTEGER, "
            + "[status] INTEGER, "
            + "[params] TEXT"
            + "); "
            + "CREATE INDEX INDEX2 on " + SCHEDULED_TABLE + "([_taskId])";

    // Drop table
    public static final String DROP_SCHEDULED_TABLE = "DROP TABLE IF EXISTS " + SCHEDULED_TABLE;

    public static final void onCreate(SQLiteDatabase database)
    {
        database.execSQL(CREATE_SCHEDULED_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                       int newVersion)
    {
        // Only versions below 10 rebuild this table, which drops every scheduled entry; an upgrade
        // from 10 to 14 keeps the entries.
        if(oldVersion<10)
        {
            db.execSQL(DROP_SCHEDULED_TABLE);
            db.execSQL(CREATE_SCHEDULED_TABLE);
        }
    }

    public final static int deleteAll()
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            return EdoDatabaseHelper.getDatabase().delete(SCHEDULED_TABLE,null,null);
        }
    }

    public final static void insert(EdoScheduledEntity scheduled)
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            ContentValues values = new ContentValues();
            values.put("[taskId]", scheduled.taskId);
            values.put("[time]", scheduled.time);
            values.put("[status]", scheduled.status);
            values.put("[params]", scheduled.params);
            // The row ID returned by insert, or -1 on error, is written back into the entity so
            // the caller holds it afterwards.
            scheduled.id = EdoDatabaseHelper.getDatabase().insert(SCHEDULED_TABLE, null, values);
        }

        EdoLog.i(TAG, "insert a new scheduled:" + scheduled.taskId);
    }

    public final static void update(EdoScheduledEntity scheduled)
    {
        int result = 0;
        synchronized (EdoDatabaseHelper.write_lock)
        {
            ContentValues values = new ContentValues();
            values.put("[taskId]", scheduled.taskId);
            values.put("[time]", scheduled.time);
            values.put("[status]", scheduled.status);
            values.put("[params]", scheduled.params);
            // Rows are matched on taskId, so every row with that task ID receives the same values.
            // The result counts those rows and is 0 when none exists, and nothing is inserted in
            // that case.
            result = EdoDatabaseHelper.getDatabase().update(SCHEDULED_TABLE, values, "[taskId]=?", new String[]{scheduled.taskId});
        }

        EdoLog.i(TAG, "update " + scheduled.taskId + ";result:" + result);
    }

    /**
     * Return the earliest scheduled item whose time is at most 5 minutes past (may be overdue)
     */
    public final static EdoScheduledEntity pop()
    {
        Cursor cursor = null;
        EdoScheduledEntity item = null;
        try
        {
            // The cutoff is now minus 300000 ms; at now = 1,000,000 ms, rows with time >= 700,000
            // qualify. Ascending time puts the earliest qualifying row first.
            cursor = EdoDatabaseHelper.getDatabase().query(SCHEDULED_TABLE, new String[]{"[_id]", "[time]", "[status]", "[taskId]","[params]"}, "([status]=? or [status]=?) and [time]>=?",
                    new String[]{ String.valueOf(EdoScheduledEntity.STATUS_SCHEDUING),String.valueOf(EdoScheduledEntity.STATUS_SCHEDUE),String.valueOf(System.currentTimeMillis()-5*60*1000)}, null, null, "[time] ASC");

            // Only the first row is read, and it is neither removed nor marked. Repeated calls
            // therefore return the same row until its status or time changes.
            if(cursor!=null&&cursor.moveToFirst())
            {
                item = new EdoScheduledEntity();
                item.id = cursor.getLong(0);
                item.time = cursor.getLong(1);
                item.status = cursor.getInt(2);
                item.taskId = cursor.getString(3);
                item.params = cursor.getString(4);
            }
        }
        catch (Exception ex)
        {
            // Failures are printed and null is returned, the same result as when no row matches.
            ex.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }

        return item;
    }

    /**
     * Return the last scheduled item
     */
    public final static EdoScheduledEntity current()
    {
        Cursor cursor = null;
        EdoScheduledEntity item = null;
        try
        {
            // Only STATUS_SCHEDUING rows count here, and descending time makes the row with the
            // latest time come first.
            cursor = EdoDatabaseHelper.getDatabase().query(SCHEDULED_TABLE, new String[]{"[_id]", "[time]", "[status]", "[taskId]","[params]"}, "[status]=?",
                    new String[]{ EdoScheduledEntity.STATUS_SCHEDUING+""}, null, null, "[time] DESC");
            if(cursor!=null&&cursor.moveToFirst())
            {
                item = new EdoScheduledEntity();
                item.id = cursor.getLong(0);
                item.time = cursor.getLong(1);
                item.status = cursor.getInt(2);
                item.taskId = cursor.getString(3);
                item.params = cursor.getString(4);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }

        return item;
    }

    public final static EdoScheduledEntity query(String taskId)
    {
        Cursor cursor = null;
        EdoScheduledEntity item = null;
        try
        {
            cursor = EdoDatabaseHelper.getDatabase().query(SCHEDULED_TABLE, new String[]{"[_id]", "[time]", "[status]", "[taskId]","[params]"}, "[taskId]=?",
                    new String[]{taskId}, null, null, null);
            // If several rows share the task ID, the first one SQLite returns is used, since the
            // query sets no ordering.
            if(cursor!=null&&cursor.moveToFirst())
            {
                item = new EdoScheduledEntity();
                item.id = cursor.getLong(0);
                item.time = cursor.getLong(1);
                item.status = cursor.getInt(2);
                item.taskId = cursor.getString(3);
                item.params = cursor.getString(4);
            }
        }
        catch (Exception ex)
        {
            // A null result means either no row or a failed query, and the caller cannot tell the
            // two apart.
            ex.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
        }

        return item;
    }
}
