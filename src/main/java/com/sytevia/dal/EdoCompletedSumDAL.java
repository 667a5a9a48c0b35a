/*
 * Keeps per-recipe completed-action counts and seconds saved in one SQLite table, plus a row with
 * doid -1 that holds the totals across all recipes. A static cached object, completedAggregate,
 * mirrors that aggregate row. getAggregate creates it on first use and reloads it from the table,
 * and each write path that touches the aggregate row also updates the cache so readers see current
 * totals without a query. Both update methods take EdoDatabaseHelper.write_lock and use an
 * update-then-insert pattern, so a missing row is created. getSummary lists the per-recipe rows
 * with display titles looked up in RecipeManager.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.recipe.RecipeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * store the aggregate of the completed action statistics, table summary view<br>
 * Model: {@link EdoCompletedSum}
 */
public class EdoCompletedSumDAL {

    /**
     * Column order here fixes the cursor indexes used below: 0 is doid, 1 is completedCount, 2 is
     * timeSaved.
     */
    public static final String[] projection = {
            "[doid]",
            "[completedCount]",
            "[timeSaved]"
    };

    /**
     * Names carry their square brackets so they can be spliced straight into SQL selections and
     * ContentValues keys.
     */
    static class Columns {
        static final String doid = "[doid]"; // refer to aggregate(-1)
        static final String completedCount = "[completedCount]";
        static final String timeSaved = "[timeSaved]";
    }

    /**
     * Shared cache of the doid -1 row; it stays null until getAggregate or an update touching the
     * aggregate creates it, and deleteAll zeroes it rather than clearing it.
     */
    public static EdoCompletedSum completedAggregate = null;

    public static final String COMPLETEDSUM_TABLE = "completed_sum_table";
    public static final String DROP_COMPLETEDSUM_TABLE = "DROP TABLE IF EXISTS " + COMPLETEDSUM_TABLE;
    public static String CREATE_COMPLETEDSUM_TABLE = "CREATE TABLE " + COMPLETEDSUM_TABLE + " (" + Columns.doid
            + " INTEGER PRIMARY KEY, " + Columns.completedCount + " INTEGER, " + Columns.timeSaved + " INTEGER"
            + ");";

    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_COMPLETEDSUM_TABLE);
    }

    public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases from before version 10 lose their stored statistics here; later versions keep
        // the table unchanged.
        if (oldVersion < 10) {
            db.execSQL(DROP_COMPLETEDSUM_TABLE);
            db.execSQL(CREATE_COMPLETEDSUM_TABLE);
        }
    }

    public static int deleteAll() {
        int iResult = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            iResult = EdoDatabaseHelper.getDatabase().delete(COMPLETEDSUM_TABLE, null, null);
            // Zero the cached totals instead of dropping the object, so code still holding the
            // reference sees an empty aggregate that matches the emptied table.
            if (completedAggregate != null) {
                completedAggregate.completedCount = 0;
                completedAggregate.timeSaved = 0;
            }
        }
        return iResult;
    }

    /**
     * update the completed actions statistics
     * 
     * @param completedSum the completed actions
     */
    public static void update(List<EdoCompletedSum> completedSum) {
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
            db.beginTransaction();
            try {
                for (EdoCompletedSum edoCompletedSum : completedSum) {

                    ContentValues values = new ContentValues();
                    values.put(Columns.completedCount, edoCompletedSum.completedCount);
                    values.put(Columns.timeSaved, edoCompletedSum.timeSaved);

                    // Upsert: update touches the row for this doid, and a result of 0 means no
                    // such row, so doid is added to the values and the row is inserted.
                    if (db.update(COMPLETEDSUM_TABLE, values, Columns.doid + "=?",
                            new String[] { String.valueOf(edoCompletedSum.doid) }) == 0) {
                        values.put(Columns.doid, edoCompletedSum.doid);
                        db.insert(COMPLETEDSUM_TABLE, "nullColumnHack", values);
                    }

                    // Received aggregate totals replace the cache; the cache is created first
                    // (which also reads the current row) so the assignments below have an object.
                    if (edoCompletedSum.doid == -1) {
                        if (completedAggregate == null) {
                            getAggregate();
                        }

                        completedAggregate.completedCount = edoCompletedSum.completedCount;
                        completedAggregate.timeSaved = edoCompletedSum.timeSaved;
                    }
                }
                // Without this mark, endTransaction rolls back every row written in the loop.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * update the local completed actions statistics
     * 
     * @param doid the recipe type
     * @param actionNum the completed actions count
     * @param secondsSaved the time saved
     */
    public void update(int doid, int actionNum, int secondsSaved) {
        // Read, add and write all happen under the write lock, so two concurrent callers cannot
        // both start from the same old totals.
        synchronized (EdoDatabaseHelper.write_lock) {
            SQLiteDatabase db = EdoDatabaseHelper.getDatabase();

            ContentValues values = null;
            Cursor cursor = null;

            int completedCount = 0;
            int timeSaved = 0;

            try {
                cursor = db.query(COMPLETEDSUM_TABLE, projection, Columns.doid + "=?",
                        new String[] { String.valueOf(doid) }, null, null, null);
                // A missing row or a failed query leaves both totals at 0, so the first update for
                // a doid starts counting from nothing.
                if (cursor.moveToNext()) {
                    completedCount = cursor.getInt(1);
                    timeSaved = cursor.getInt(2);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            values = new ContentValues();
            // Example: row 3 holds count 5 and 120 seconds; update(3, 2, 30) writes 7 and 150.
            values.put(Columns.completedCount, completedCount + actionNum);
            values.put(Columns.timeSaved, timeSaved + secondsSaved);

            if (db.update(COMPLETEDSUM_TABLE, values, Columns.doid + "=?",
                    new String[] { String.valueOf(doid) }) == 0) {
                values.put(Columns.doid, doid);
                db.insert(COMPLETEDSUM_TABLE, "nullColumnHack", values);
            }

            // A recipe doid also adds to the aggregate row. Passing -1 updates only that row and
            // sets the cache to the new totals.
            if (doid == -1 && completedAggregate != null) {
                completedAggregate.completedCount = completedCount + actionNum;
                completedAggregate.timeSaved = timeSaved + secondsSaved;
            }
            if (doid != -1) {
                if (completedAggregate == null) {
                    getAggregate();
                }

                // Continuing the example, an aggregate of 40 and 900 becomes 42 and 930, which is
                // then written to row -1.
                completedAggregate.completedCount += actionNum;
                completedAggregate.timeSaved += secondsSaved;

                // store the accumulated totals in the aggregate row
                values = new ContentValues();
                values.put(Columns.completedCount, completedAggregate.completedCount);
                values.put(Columns.timeSaved, completedAggregate.timeSaved);

                if (db.update(COMPLETEDSUM_TABLE, values, Columns.doid + "=?",
                        new String[] { String.valueOf(-1) }) == 0) {
                    values.put(Columns.doid, -1);
                    db.insert(COMPLETEDSUM_TABLE, "nullColumnHack", values);
                }
            }
        }
    }

    /**
     * get the aggregate of the completed actions
     * 
     * @return the aggregate of the actions
     */
    public static EdoCompletedSum getAggregate() {
        SQLiteDatabase db = EdoDatabaseHelper.getDatabase();
        // The cache object is built only once; later calls reuse it and only refresh its numbers.
        if (completedAggregate == null) {
            completedAggregate = new EdoCompletedSum();
            completedAggregate.doid = -1;
            completedAggregate.title = "Aggregate";
        }

        Cursor cursor = null;
        try {
            cursor = db.query(COMPLETEDSUM_TABLE, projection, Columns.doid + "=?",
                    new String[] { String.valueOf(-1) }, null, null, null);
            // If row -1 is absent, the cache keeps whatever counts it already holds.
            if (cursor != null && cursor.moveToFirst()) {
                completedAggregate.completedCount = cursor.getInt(1);
                completedAggregate.timeSaved = cursor.getInt(2);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return completedAggregate;
    }

    /**
     * get the completed actions statistics for each recipe type
     * 
     * @return the completed actions statistics
     */
    public List<EdoCompletedSum> getSummary() {

        List<EdoCompletedSum> completedSumList = new ArrayList<EdoCompletedSum>();

        Cursor cursor = null;
        try {
            // Filtering on doid != -1 drops the aggregate row, because SQLite converts '-1' to an
            // integer for the INTEGER column. Rows come back by count, then by time saved, both
            // descending.
            cursor = EdoDatabaseHelper.getDatabase().query(COMPLETEDSUM_TABLE, projection, Columns.doid + " != '-1'",
                    null, null, null, Columns.completedCount + " desc, " + Columns.timeSaved + " desc");
            RecipeManager manager = RecipeManager.getInstance();
            while (cursor.moveToNext()) {
                EdoCompletedSum completedSum = new EdoCompletedSum();
                completedSum.doid = cursor.getInt(0);
                completedSum.completedCount = cursor.getInt(1);
                completedSum.timeSaved = cursor.getInt(2);
                // The title comes from RecipeManager for the recipe type, not from the table.
                completedSum.title = manager.getDispNameByType(completedSum.doid);

                completedSumList.add(completedSum);
            }
        }
        catch (Exception e) {
            // Any failure, including running out of memory, is logged, and the rows read so far
            // are still returned.
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return completedSumList;
    }
}
