/*
 * Keeps recently used locations keyed by address, along with a usage frequency, and reads back the
 * most frequent ones. update writes under EdoDatabaseHelper.write_lock as an update-or-insert
 * inside one transaction. getData reads without the lock and turns rows into
 * EdoLocationManager.EdoLocation objects.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.common.EdoLocationManager;

import java.util.ArrayList;
import java.util.List;

public class EdoRecentLocationDAL
{
    public static final void onCreate(SQLiteDatabase database)
    {
        database.execSQL("CREATE TABLE recent_location (" +
                "[address] TEXT PRIMARY KEY, " +
                "[latitude] TEXT, " +
                "[longitude] TEXT, " +
                "[type] TEXT, " +
                "[frequency] INTEGER, " +
                "[lastUpdate] INTEGER" +
                ");");
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion,
                                       int newVersion)
    {

        // Versions up to and including 11 rebuild the table with the same schema onCreate uses,
        // discarding saved locations; 11 to 14 rebuilds it, while 12 to 14 does not.
        if(oldVersion<=11)
        {
            db.execSQL("DROP TABLE IF EXISTS recent_location");
            db.execSQL("CREATE TABLE recent_location (" +
                    "[address] TEXT PRIMARY KEY, " +
                    "[latitude] TEXT, " +
                    "[longitude] TEXT, " +
                    "[type] TEXT, " +
                    "[frequency] INTEGER, " +
                    "[lastUpdate] INTEGER" +
                    ");");
        }
    }

    public static int deleteAll()
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            return EdoDatabaseHelper.getDatabase().delete("recent_location",null,null);
        }
    }

    public static void update(EdoLocationManager.EdoLocation location)
    {
        synchronized (EdoDatabaseHelper.write_lock)
        {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try
            {
                ContentValues values = new ContentValues();
                values.put("[latitude]",location.latitude);
                values.put("[longitude]",location.longitude);
                values.put("[frequency]", location.frequency);
                values.put("[lastUpdate]", location.lastUpdate);

                // The update runs first. Frequency is stored exactly as the caller set it and is
                // not incremented here, and the type column is never written.
                int result = db.update("recent_location", values, "[address]=?", new String[]{String.valueOf(location.address)});
                // Zero changed rows means the address is new, so the address is added to the
                // values and a row is inserted. The transaction keeps the update and the insert
                // together as one unit.
                if(result==0)
                {
                    values.put("[address]",location.address);
                    db.insert("recent_location","nullColumnHack",values);
                }

                // Without this mark, endTransaction rolls back. An exception from update or insert
                // skips this line, so the finally block discards the change.
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
    }


    /**
     * The column order fixes the cursor indexes read in getData, from 0 for address through 4 for
     * lastUpdate.
     */
    public static final String projection[] = {"[address]","[latitude]","[longitude]","[frequency]","[lastUpdate]"};

    public static List<EdoLocationManager.EdoLocation> getData()
    {
        List<EdoLocationManager.EdoLocation> result = new ArrayList<EdoLocationManager.EdoLocation>();
        SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
        Cursor c= null;
        try
        {
            // the 5 most frequent locations
            c = db.query("recent_location", projection, null, null, null, null, " [frequency] desc", "5");
            // Rows arrive with the highest frequency first and are capped at 5; rows with equal
            // frequency come back in whatever order SQLite returns them.
            while (c.moveToNext()) {
                EdoLocationManager.EdoLocation location = new EdoLocationManager.EdoLocation();
                location.address = c.getString(0);
                location.latitude = c.getString(1);
                location.longitude = c.getString(2);
                location.frequency = c.getInt(3);
                location.lastUpdate = c.getInt(4);
                // The stored type column is not read, and every returned location gets the type
                // "location".
                location.type = "location";
                result.add(location);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            // Errors, including running out of memory, are printed, and the list built so far is
            // returned.
            e.printStackTrace();
        }
        finally
        {
            if(c!=null)
                c.close();
        }

        return result;
    }
}
