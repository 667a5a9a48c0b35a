/*
 * Keeps a log of contacts restored from duplicate handling: name, contact info, account name and
 * type, and the time each row was written. insert stamps the time and adds a row, delete removes
 * one row by _id, deleteAll clears the table, and query returns every row as ContentValues. Writes
 * hold EdoDatabaseHelper.write_lock and log their outcome under logTag.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * the data access layer for the restored contact name duplication
 */
public class EdoContactDuplicateRestoreDAL {

    static final String logTag = EdoContactDuplicateRestoreDAL.class.getSimpleName();

    public static final String CONTACT_DUPLICATE_RESTORE_TABLE = "contact_duplicate_restore_table";
    public static final String DROP_CONTACT_DUPLICATE_RESTORE_TABLE = "DROP TABLE IF EXISTS " + CONTACT_DUPLICATE_RESTORE_TABLE;
    public static String CRTEATE_CONTACT_DUPLICATE_RESTORE_TABLE = "CREATE TABLE " + CONTACT_DUPLICATE_RESTORE_TABLE + " ("
            + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "[contact_name] TEXT,"
            + "[contact_info] TEXT,"
            + "[account_name] TEXT,"
            + "[account_type] TEXT,"
            + "[insert_time] INTEGER"
            + ");";

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CRTEATE_CONTACT_DUPLICATE_RESTORE_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from before version 10 lose their restore log here; later versions keep it.
        if (oldVersion < 10) {
            db.execSQL(DROP_CONTACT_DUPLICATE_RESTORE_TABLE);
            db.execSQL(CRTEATE_CONTACT_DUPLICATE_RESTORE_TABLE);
        }
    }

    public static final int deleteAll() {
        int count = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            count = EdoDatabaseHelper.getDatabase().delete(CONTACT_DUPLICATE_RESTORE_TABLE, null, null);
        }
        return count;
    }

    /**
     * insert the restored contacts info to the local table<br>
     * the insert time is added
     * 
     * @param value contact info
     */
    public static final void insert(ContentValues value) {
        synchronized (EdoDatabaseHelper.write_lock) {
            // insert_time is added to the caller's own ContentValues in milliseconds since the
            // epoch, so that object still carries the key after the call.
            value.put("insert_time", System.currentTimeMillis());
            long result = EdoDatabaseHelper.getDatabase().insert(CONTACT_DUPLICATE_RESTORE_TABLE, null, value);
            // result is the new row id, or -1 if the insert failed.
            EdoLog.i(logTag, "result:" + result);
        }
    }

    /**
     * delete the restored contacts
     * 
     * @param doid local contacts id {@link #query()}
     */
    public static final void delete(String doid) {
        synchronized (EdoDatabaseHelper.write_lock) {
            int count = EdoDatabaseHelper.getDatabase().delete(CONTACT_DUPLICATE_RESTORE_TABLE, "[_id]=?",
                    new String[] { doid });
            // Logs the number of rows removed, which is 0 when no row has that id.
            EdoLog.i(logTag, "result:" + count);
        }
    }

    /**
     * query the restored contacts
     * 
     * @return the restored contact names
     */
    public static final List<ContentValues> query() {
        List<ContentValues> list = new ArrayList<ContentValues>();

        Cursor cursor = null;
        try {
            String projection[] = {
                    "_id", "contact_name", "contact_info", "account_name", "account_type", "insert_time"
            };
            // No order is requested, so rows come back in whatever order SQLite returns them.
            cursor = EdoDatabaseHelper.getDatabase().query(CONTACT_DUPLICATE_RESTORE_TABLE, projection, null, null,
                    null, null, null);
            ContentValues value = null;
            while (cursor.moveToNext()) {
                value = new ContentValues();
                // The first five columns, _id included, are read as strings; insert_time is read
                // as a long to keep its millisecond value.
                value.put(projection[0], cursor.getString(0));
                value.put(projection[1], cursor.getString(1));
                value.put(projection[2], cursor.getString(2));
                value.put(projection[3], cursor.getString(3));
                value.put(projection[4], cursor.getString(4));
                value.put(projection[5], cursor.getLong(5));
                list.add(value);
            }
        }
        catch (Exception e) {
            // Errors are logged, and the rows read before the failure are still returned.
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;

    }
}
