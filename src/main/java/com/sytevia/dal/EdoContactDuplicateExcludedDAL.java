/*
 * Records the contacts excluded from duplicate detection, one row each with name, company, title
 * and account, under an auto-increment _id. Rows are added singly or as a batch in one
 * transaction, and removed either by _id or all at once. query loads the whole table into a map
 * keyed by name, company, account name and account type. Writes hold EdoDatabaseHelper.write_lock;
 * query does not.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;

/**
 * the data access layer for the excluded duplicated contacts which are read from {@link #query()}
 */
public class EdoContactDuplicateExcludedDAL {
    public static final String CONTACT_DUPLICATE_EXCLUDED_TABLE = "contact_duplicate_exculed_table";
    public static final String DROP_CONTACT_DUPLICATE_EXCLUDED_TABLE = "DROP TABLE IF EXISTS " + CONTACT_DUPLICATE_EXCLUDED_TABLE;
    public static String CREATE_CONTACT_DUPLICATE_EXCLUDED_TABLE = "CREATE TABLE " + CONTACT_DUPLICATE_EXCLUDED_TABLE + " (" +
            "[_id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "[contact_name] TEXT, " +
            "[company] TEXT, " +
            "[title] TEXT," +
            "[account_name] TEXT," +
            "[account_type] TEXT" +
            ");";

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONTACT_DUPLICATE_EXCLUDED_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from before version 11 lose their excluded list here; later versions keep it.
        if (oldVersion < 11) {
            db.execSQL(DROP_CONTACT_DUPLICATE_EXCLUDED_TABLE);
            db.execSQL(CREATE_CONTACT_DUPLICATE_EXCLUDED_TABLE);
        }
    }

    public static final int deleteAll()
    {
        int count = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            count = EdoDatabaseHelper.getDatabase().delete(CONTACT_DUPLICATE_EXCLUDED_TABLE, null, null);
        }
        return count;
    }

    /**
     * insert the duplicated contact to add to excluded list
     * 
     * @param value duplicated contact
     */
    public static final void insert(ContentValues value) {
        synchronized (EdoDatabaseHelper.write_lock) {
            // SQLite assigns _id when the values do not carry one.
            EdoDatabaseHelper.getDatabase().insert(CONTACT_DUPLICATE_EXCLUDED_TABLE, null, value);
        }
    }
    /**
     * insert the duplicated contacts to add to excluded list
     * 
     * @param values duplicated contacts
     */
    public static final void insert(List<ContentValues> values) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                // The batch shares one transaction, so an exception thrown in the loop skips
                // setTransactionSuccessful and none of the batch is kept.
                for(ContentValues v : values)
                {
                    db.insert(CONTACT_DUPLICATE_EXCLUDED_TABLE, null, v);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static final void delete(String doid) {
        synchronized (EdoDatabaseHelper.write_lock) {
            // The id is bound as a string argument; an id with no row deletes nothing.
            EdoDatabaseHelper.getDatabase().delete(CONTACT_DUPLICATE_EXCLUDED_TABLE, "[_id]=?", new String[] { doid });
        }
    }

    public static final HashMap<String, ContentValues> query() {
        HashMap<String, ContentValues> result = new HashMap<String, ContentValues>();

        Cursor cursor = null;
        try {
            // This order sets the cursor indexes used for the key: 1 is name, 2 company, 3 account
            // name and 4 account type. Title, at 5, is stored but is not part of the key.
            String projection[] = {
                    "_id", "contact_name", "company", "account_name", "account_type", "title"
            };

            cursor = EdoDatabaseHelper.getDatabase().query(CONTACT_DUPLICATE_EXCLUDED_TABLE, projection, null, null,
                    null, null, null);

            ContentValues value = null;
            while (cursor.moveToNext()) {
                value = new ContentValues();
                for(int i=0;i<projection.length;i++){
                    // Every column, _id included, is read and stored as a string.
                    value.put(projection[i], cursor.getString(i));
                }
                // Example key: name Ann, company Acme, account work, type local gives
                // "Ann-Acme-work-local"; null fields print as "null". A later row with the same
                // key overwrites the earlier one, so one entry per key survives.
                result.put(String.format("%s-%s-%s-%s", cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4)), value);
            }

        }
        catch (Exception e) {
            // Failures are logged, and the map filled so far is returned.
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }
}
