/*
 * Opens the app's SQLite database through a lazily created singleton and passes schema creation,
 * upgrade and bulk clearing on to each table's DAL class. The DAL classes reach the database
 * through getDatabase and serialise their writes on the shared write_lock monitor.
 */
package com.sytevia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.androidquery.util.AQUtility;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

public class EdoDatabaseHelper extends SQLiteOpenHelper
{
    static final String TAG = EdoDatabaseHelper.class.getSimpleName();
    /**
     * This empty array serves only as a shared monitor, and the DAL classes lock on it around
     * their writes.
     */
    public static byte[] write_lock = new byte[0];

    //databse name
    private static final String DATABASE_NAME = "sytevia.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version and the
     * new one.
     */
    public static final int DATABASE_VERSION = 14;

    public EdoDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static EdoDatabaseHelper instance;

    /**
     * Class-level synchronization keeps two threads from building separate helpers. The context
     * comes from AQUtility, so it must be set before the first call. Each call returns the
     * helper's writable database.
     */
    public final static synchronized SQLiteDatabase getDatabase()
    {
        if (instance == null)
        {
            Context context = AQUtility.getContext();
            instance = new EdoDatabaseHelper(context);
        }

        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        EdoLog.i(TAG, "create table");

        EdoCompletedSumDAL.onCreate(database);
        EdoContactBackupDAL.onCreate(database);
        EdoContactDuplicateExcludedDAL.onCreate(database);
        EdoContactDuplicateRestoreDAL.onCreate(database);
        EdoContactRestoredDAL.onCreate(database);
        EdoScheduleDAL.onCreate(database);
        EdoSmartTaskDAL.onCreate(database);
        EdoRecentLocationDAL.onCreate(database);
    }

    @Override
    public void onOpen(SQLiteDatabase database)
    {
        super.onOpen(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // clear the stored stale time
        EdoUtilities.removePref("staleTime-102");
        // Every DAL receives the same version pair and applies its own threshold; going from 10 to
        // 14 rebuilds the contact-restored and recent-location tables but not the schedule table.
        EdoCompletedSumDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactBackupDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactDuplicateExcludedDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactDuplicateRestoreDAL.onUpgrade(db, oldVersion, newVersion);
        EdoContactRestoredDAL.onUpgrade(db, oldVersion, newVersion);
        EdoScheduleDAL.onUpgrade(db, oldVersion, newVersion);
        EdoSmartTaskDAL.onUpgrade(db, oldVersion, newVersion);
        EdoRecentLocationDAL.onUpgrade(db, oldVersion, newVersion);
    }

    public static void deleteAll()
    {
        // Each DAL's deleteAll locks write_lock again. Java monitors are reentrant, so the nested
        // locks do not block, and all tables are cleared while no other locked writer can run.
        synchronized (write_lock)
        {
            EdoCompletedSumDAL.deleteAll();
            EdoContactBackupDAL.deleteAll();
            EdoContactDuplicateExcludedDAL.deleteAll();
            EdoContactDuplicateRestoreDAL.deleteAll();
            EdoContactRestoredDAL.deleteAll();
            EdoScheduleDAL.deleteAll();
            EdoSmartTaskDAL.deleteAll();
            EdoRecentLocationDAL.deleteAll();
        }
    }
}
