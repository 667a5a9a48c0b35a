/*
 * Stores the unique IDs of restored contacts in one SQLite table through static methods that share
 * EdoDatabaseHelper's database and write lock. The helper calls onCreate and onUpgrade during
 * schema setup. insert, delete and deleteAll hold EdoDatabaseHelper.write_lock, while query reads
 * without it and returns the IDs as a set.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.utils.EdoLog;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * Holds the EDOUniqueID of each restored contact.
 *
 */
public class EdoContactRestoredDAL
{
    static final String TAG = EdoContactRestoredDAL.class.getSimpleName();

    // Database table
    public static final String CONTACT_RESTORED_TABLE = "contact_restored_table";

    // Database creation SQL statement
    public static String CRTEATE_CONTACT_RESTORED_TABLE = "CREATE TABLE " + CONTACT_RESTORED_TABLE
            + " ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "[EDOUniqueID] TEXT"
            + ");";

    // Drop table
    public static final String DROP_CONTACT_RESTORED_TABLE = "DROP TABLE IF EXISTS " + CONTACT_RESTORED_TABLE;

    public static final void onCreate(SQLiteDatabase database)
    {
        database.execSQL(CRTEATE_CONTACT_RESTORED_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                       int newVersion)
    {
        // Versions before 11 drop and recreate the table, so stored IDs are lost; an upgrade from
        // 10 to 14 rebuilds it, while one from 11 to 14 leaves it alone.
        if(oldVersion<11)
        {
            db.execSQL(DROP_CONTACT_RESTORED_TABLE);
            db.execSQL(CRTEATE_CONTACT_RESTORED_TABLE);
        }
    }

    public static int deleteAll()
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            // A null where clause deletes every row, and the returned count is the number of rows
            // removed.
            return EdoDatabaseHelper.getDatabase().delete(CONTACT_RESTORED_TABLE,null,null);
        }
    }

    public static final void insert(ContentValues values)
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            // SQLiteDatabase.insert returns the new row ID, or -1 on error, and that value is only
            // logged.
            long result = EdoDatabaseHelper.getDatabase().insert(CONTACT_RESTORED_TABLE, null, values);
            EdoLog.i(TAG, "result:" + result);
        }
    }

    public static final void delete(String id)
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            // Matches the row's _id column, not its EDOUniqueID.
            int result = EdoDatabaseHelper.getDatabase().delete(CONTACT_RESTORED_TABLE,"[_id]=?",new String[]{id});
            EdoLog.i(TAG, "result:"+ result);
        }
    }

    public static final Set<String> query()
    {
        Cursor c = null;
        Set<String> sets = new HashSet<String>();
        try
        {
            String columns[] = {
                    "EDOUniqueID"
            };
            c = EdoDatabaseHelper.getDatabase().query(CONTACT_RESTORED_TABLE,columns,null,null,null,null,null);
            while (c.moveToNext())
            {
                // Duplicate IDs in the table collapse into one set entry.
                sets.add(c.getString(0));
            }
        }
        catch(Exception e)
        {
            // On failure the set holds whatever rows were read before the error, possibly none,
            // and no exception reaches the caller.
            e.printStackTrace();
        }
        finally
        {
            if(c!=null)
                c.close();
        }
        return sets;
    }
}
