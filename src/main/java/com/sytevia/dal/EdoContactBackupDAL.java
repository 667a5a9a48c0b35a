/*
 * Stores a local copy of contact name fields, keyed by raw contact id, in one SQLite table. insert
 * writes a batch from a SparseArray in a single transaction, delete removes rows whose ids are the
 * array's keys, and query hands back a cursor over every row. Writes are serialized on
 * EdoDatabaseHelper.write_lock, while query reads without it.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.sytevia.contact.EdoContactBackupEntity;

/**
 * backup the contact name related info to local table
 */
public class EdoContactBackupDAL {

    public static final String CONTACT_TABLE = "contact_table";
    public static final String DROP_CONTACT_TABLE  = "DROP TABLE IF EXISTS " + CONTACT_TABLE;
    public static String CREATE_CONTACT_TABLE  = "CREATE TABLE " + CONTACT_TABLE + " "
            + "([raw_contact_id] INTEGER PRIMARY KEY, [version] TEXT, [firstName] TEXT, [middleName] TEXT, [lastName] TEXT"
            + ");";

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from before version 14 lose their backed-up rows here; later versions keep the
        // table as it is.
        if (oldVersion < 14) {
            db.execSQL(DROP_CONTACT_TABLE);
            db.execSQL(CREATE_CONTACT_TABLE);
        }
    }

    public static int deleteAll() {
        int iResult = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            iResult = EdoDatabaseHelper.getDatabase().delete(CONTACT_TABLE, null, null);
        }
        return iResult;
    }

    /**
     * backup the contacts whose version is not negative
     */
    public static void insert(SparseArray<EdoContactBackupEntity> entityList) {
        // A null array is ignored; an empty one runs an empty transaction.
        if (entityList == null)
            return;

        synchronized (EdoDatabaseHelper.write_lock) {
            try {
                SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < entityList.size(); i++) {
                        EdoContactBackupEntity entity = entityList.valueAt(i);
                        // Entries with a negative version are skipped and never stored.
                        if (entity.version > -1) {
                            ContentValues values = new ContentValues();
                            // The row key is the entity's sourceId, not the SparseArray key.
                            values.put("[raw_contact_id]", entity.sourceId);
                            values.put("[version]", entity.version);
                            values.put("[firstName]", entity.firstName);
                            values.put("[middleName]", entity.middleName);
                            values.put("[lastName]", entity.lastName);
                            // raw_contact_id is the primary key, so an id already present makes
                            // SQLiteDatabase.insert return -1 without replacing the stored row;
                            // the other entries are still written.
                            db.insert(CONTACT_TABLE, null, values);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            catch (Exception e) {
                // Any exception is only logged; because setTransactionSuccessful was not reached,
                // the whole batch is rolled back.
                e.printStackTrace();
            }
        }
    }

    /**
     * delete the backed up contacts whose raw contact ids are the keys of the given array
     *
     * @return the number of rows deleted
     */
    public static int delete(SparseArray<EdoContactBackupEntity> entityList) {
        int iResult = 0;
        // A null or empty array deletes nothing and returns 0.
        if (entityList != null && entityList.size() > 0) {
            // Keys are ints, so they go straight into the SQL; keys 4, 9 and 12 give
            // "[raw_contact_id] in (4,9,12)".
            StringBuilder selection = new StringBuilder("[raw_contact_id] in (").append(entityList.keyAt(0));
            int size = entityList.size();
            for (int i = 1; i < size; i++) {
                selection.append(",").append(entityList.keyAt(i));
            }
            selection.append(")");

            synchronized (EdoDatabaseHelper.write_lock) {
                iResult = EdoDatabaseHelper.getDatabase().delete(CONTACT_TABLE, selection.toString(), null);
            }
        }
        return iResult;
    }

    /**
     * query the raw contact ids backed up <br>
     * need to call {@link Cursor#close()}
     * 
     * @return the cursor
     */
    public static Cursor query() {
        // Columns come back at indexes 0 to 4 in this order, sorted by id ascending.
        return EdoDatabaseHelper.getDatabase().query(CONTACT_TABLE,
                new String[] { "[raw_contact_id]", "[version]", "[firstName]", "[middleName]", "[lastName]" }, null,
                null, null, null, "[raw_contact_id] asc");
    }
}
