/*
 * Keeps a local SQLite table of task records and offers upsert, query, state-change and cleanup
 * operations on it. One shared instance holds the database handle taken from EdoDatabaseHelper.
 * Writes lock EdoDatabaseHelper.write_lock, while most full-row reads are synchronized on the
 * instance because they share the column-index fields. Tasks go into the table through
 * taskToContentValues, which flattens a Task into column values plus JSON text for location and
 * payload. They come back out through bindColumnIndexes followed by cursorToTask for each row.
 * Most queries filter on numeric taskType, state and group codes and swallow exceptions, returning
 * what was gathered so far, an empty list, null, 0 or -1; timestamps written here are seconds
 * since the epoch.
 */
package com.sytevia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two locks are in play: the write methods synchronize on EdoDatabaseHelper.write_lock, and the
 * methods declared synchronized lock this instance. discardTasksByType is the only method here
 * that holds both, taking this first and write_lock second.
 */
public class EdoSmartTaskDAL {

    /**
     * Every statement in this class is built against this one table name, either through query
     * helpers or by string concatenation into raw SQL.
     */
    public static final String SMART_TASK_TABLE = "smart_task_table";

    static final String logTag = EdoSmartTaskDAL.class.getSimpleName();

    /**
     * Column names are bracketed so that group, a SQL keyword, can be used as a column. taskId has
     * no unique constraint, so the store methods keep one row per taskId only by trying an update
     * before any insert.
     */
    public static String CREATE_SMART_TASK_TABLE = "CREATE TABLE smart_task_table (" +
            "[id] INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "[iconUrl] TEXT, " +
            "[json] TEXT, " +
            "[completedDate] INTEGER,  " +
            "[deviceId] TEXT, " +
            "[deviceSensitive] INTEGER, " +
            "[dueDate] INTEGER,  " +
            "[endDate] INTEGER,  " +
            "[error] TEXT, " +
            "[expiryDate] INTEGER,  " +
            "[group] INTEGER,  " +
            "[inputStream] INTEGER,  " +
            "[insertDate] INTEGER,  " +
            "[isDoable] TEXT, " +
            "[lastUpdateTime] INTEGER,  " +
            "[lastUpdateDate] INTEGER,  " +
            "[location] TEXT, " +
            "[message] TEXT, " +
            "[notes] TEXT, " +
            "[onSmartList] TEXT, " +
            "[payload] TEXT, " +
            "[priority] INTEGER,  " +
            "[recurringCompletionCounter] INTEGER,  " +
            "[reminder] INTEGER,  " +
            "[restorable] TEXT, " +
            "[scheduledDate] INTEGER,  " +
            "[scheduledMessage] TEXT, " +
            "[scheduledStatus] INTEGER,  " +
            "[sharedWith] TEXT, " +
            "[state] INTEGER,  " +
            "[stateHistory] TEXT, " +
            "[streamId] TEXT, " +
            "[subTitle] TEXT, " +
            "[tag] TEXT, " +
            "[taskAction] INTEGER,  " +
            "[taskId] TEXT, " +
            "[taskLocation] INTEGER,  " +
            "[taskType] INTEGER,  " +
            "[title] TEXT, " +
            "[userAcceptedDoIt] TEXT, " +
            "[visited] TEXT, " +
            "[weight] INTEGER " +
            ") ;  CREATE INDEX INDEX1 on " + SMART_TASK_TABLE+ "([taskId])";

    /**
     * Used by onUpgrade, which drops the table and then recreates it, losing all stored rows.
     */
    public static final String DROP_SMART_TASK_TABLE = "DROP TABLE IF EXISTS "+ SMART_TASK_TABLE;

    /**
     * Assigned only inside getInstance, so instance methods expect the object to come from there;
     * an instance built any other way keeps this null.
     */
    SQLiteDatabase database = null;

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static EdoSmartTaskDAL instance = null;

    /**
     * Runs the creation string through execSQL on the database handed in by the caller when the
     * schema has to be built.
     */
    public static final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SMART_TASK_TABLE);
    }

    /**
     * Only upgrades from a version below 10 rebuild the table; for example, oldVersion 9 drops and
     * recreates it with all rows lost, while oldVersion 10 or higher leaves it untouched whatever
     * newVersion is.
     */
    public static final void onUpgrade(SQLiteDatabase db ,int oldVersion ,int newVersion) {
        if (oldVersion <10){
            db.execSQL(DROP_SMART_TASK_TABLE);
            db.execSQL(CREATE_SMART_TASK_TABLE);
        }
    }

    /**
     * Static, so it can be called before getInstance; it fetches the database itself, and a null
     * where clause deletes every row and returns how many were removed.
     */
    public static int deleteAll() {
        synchronized (EdoDatabaseHelper.write_lock) {
            return EdoDatabaseHelper.getDatabase().delete(SMART_TASK_TABLE, null, null);
        }
    }

    /**
     * The first call creates the instance and caches the database handle from EdoDatabaseHelper;
     * later calls return the same object and handle.
     */
    public static synchronized EdoSmartTaskDAL getInstance() {
        if (instance == null) {
            instance = new EdoSmartTaskDAL();
            instance.database = EdoDatabaseHelper.getDatabase();
        }
        return instance;
    }

    /**
     * Upserts a batch inside one transaction, holding write_lock for the whole loop so no other
     * writer interleaves with the batch.
     */
    public int storeSmartTask(List<Task> tasks) {
        synchronized (EdoDatabaseHelper.write_lock) {
            database.beginTransaction();
            try {
                for (Task task : tasks) {
                    ContentValues values = taskToContentValues(task);

                    // Update by taskId first and insert only when no row matched. This keeps a
                    // task from being stored twice; a second task in the list with the same taskId
                    // overwrites the first one's row.
                    if (database.update(SMART_TASK_TABLE, values, "taskId=?", new String[]{task.taskId}) == 0) {
                        database.insert(SMART_TASK_TABLE, "nullColumnHack", values);
                    }
                }
                // If any update or insert throws before this line, endTransaction in the finally
                // block rolls back the whole batch.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // Returns the list size, not the number of rows changed, and the count is the same whether
        // rows were updated or inserted.
        return tasks.size();
    }

    /**
     * Same upsert as storeSmartTask(List) but with values prepared by the caller. Each entry must
     * carry a taskId key, because that string is the match key for the update.
     */
    public int storeSmartTask2(List<ContentValues> contentValues){
        synchronized (EdoDatabaseHelper.write_lock) {
            database.beginTransaction();
            try {
                for (ContentValues values : contentValues) {
                    if (database.update(SMART_TASK_TABLE, values, "taskId=?", new String[]{values.getAsString("taskId")}) == 0) {
                        database.insert(SMART_TASK_TABLE, "nullColumnHack", values);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        return contentValues.size();
    }

    /**
     * Single-task upsert without a transaction; it returns 1 when values were written and 0
     * otherwise.
     */
    public int storeSmartTask(Task task) {
        int result = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            ContentValues contentValues = taskToContentValues(task);
            // taskToContentValues always creates and fills a new ContentValues, so this test
            // passes for any task that converts without throwing.
            if (contentValues != null && contentValues.size() > 0) {
                long rowID = database.update(SMART_TASK_TABLE, contentValues, "taskId=?", new String[]{task.taskId});
                if (rowID == 0) {
                    database.insert(SMART_TASK_TABLE, "nullColumnHack", contentValues);
                }
                result = 1;
            }

        }
        return result;
    }

    /**
     * Updates the existing row for the task's id and never inserts, so it returns 0 when the task
     * is not stored yet.
     */
    public int updateTask(Task task){
        synchronized (EdoDatabaseHelper.write_lock) {
            ContentValues contentValues = taskToContentValues(task);
            return database.update(SMART_TASK_TABLE, contentValues, "taskId=?", new String[]{task.getTaskId()});
        }
    }

    /**
     * Builds the column map used by every full write. Only the columns listed here are written; on
     * update, other columns such as notes or message keep their stored values, and on insert they
     * stay NULL.
     */
    public ContentValues taskToContentValues(Task task){
        ContentValues contentValues = new ContentValues();
        // Null strings are stored as empty text, so a read back returns "" rather than null for
        // these columns.
        contentValues.put("iconUrl", null == task.iconUrl ? "" : task.iconUrl);
        contentValues.put("completedDate", task.completedDate);
        contentValues.put("deviceId", null == task.deviceId ? "" : task.deviceId);
        contentValues.put("deviceSensitive", task.deviceSensitive);
        contentValues.put("dueDate", task.dueDate);
        contentValues.put("endDate", task.endDate);
        contentValues.put("expiryDate", task.expiryDate);
        // The key is bracketed because group is a SQL keyword and this name goes into the
        // generated SQL as is.
        contentValues.put("[group]", task.group);
        contentValues.put("inputStream", task.inputStream);
        contentValues.put("insertDate", task.insertDate);
        contentValues.put("lastUpdateDate", task.lastUpdateDate);
        contentValues.put("lastUpdateTime", task.lastUpdateTime);
        // Location and payload are stored as JSON text from EdoUtilities.objToJsonString;
        // cursorToTask parses them back into a HashMap.
        contentValues.put("location", EdoUtilities.objToJsonString(task.location));

        // Stored through ContentValues as a boolean, which SQLite keeps as 1 or 0; cursorToTask
        // treats any positive value as true.
        contentValues.put("onSmartList", task.onSmartList);
        contentValues.put("payload", EdoUtilities.objToJsonString(task.payload));

        contentValues.put("recurringCompletionCounter", task.recurringCompletionCounter);
        contentValues.put("reminder", task.reminder);
        contentValues.put("scheduledDate", task.scheduledDate);

        contentValues.put("state", task.state);
        contentValues.put("streamId", null == task.streamId ? "" : task.streamId);
        contentValues.put("tag", null == task.tag ? "" : task.tag);
        contentValues.put("taskAction", task.taskAction);
        // taskId is stored as given, with no empty-string fallback; it is the key that every
        // upsert and update in this class matches on.
        contentValues.put("taskId", task.taskId);
        contentValues.put("taskType", task.taskType);
        contentValues.put("weight", task.weight);
        contentValues.put("subTitle", null == task.subTitle ?  "" : task.subTitle);
        contentValues.put("title", null == task.title ?  "" : task.title);
        return contentValues;
    }

    /**
     * Deletes every row with this taskId and returns how many rows were removed, 0 if none
     * matched.
     */
    public int deleteTask(String taskID) {
        synchronized (EdoDatabaseHelper.write_lock) {
            return database.delete(SMART_TASK_TABLE, "taskId=?", new String[]{taskID});
        }
    }

    /**
     * Same effect as the static deleteAll, but it uses this instance's cached database handle.
     */
    public int deleteAllTask() {
        synchronized (EdoDatabaseHelper.write_lock) {
            return database.delete(SMART_TASK_TABLE, null, null);
        }
    }

    /**
     * Column positions written by bindColumnIndexes and read by cursorToTask. They are shared
     * instance state, so a read method must bind and then convert rows from the same cursor
     * without another query rebinding them in between; the synchronized read methods guarantee
     * that.
     */
    int iconUrlColumn ;
    int completedDateColumn ;
    int deviceIdColumn ;
    int deviceSensitiveColumn ;
    int dueDateColumn ;
    int endDateColumn ;
    int expiryDateColumn ;
    int groupColumn ;
    int inputStreamColumn ;
    int insertDateColumn ;
    int locationColumn ;
    int onSmartListColumn ;
    int payloadColumn ;
    int recurringCompletionCounterColumn ;
    int reminderColumn ;
    int scheduledDateColumn ;
    int stateColumn ;
    int stateHistoryColumn ;
    int streamIdColumn ;
    int subTitleColumn ;
    int tagColumn ;
    int taskTypeColumn ;
    int titleColumn ;
    int weightColumn ;
    int lastUpdateTimeColumn ;
    int lastUpdateDateColumn;
    int taskActionColumn;
    int taskIdColumn;

    /**
     * Must run after a query and before any cursorToTask call on that cursor. getColumnIndex
     * returns -1 for a missing name, and every caller queries all columns, so each name here is
     * present.
     */
    private void bindColumnIndexes(Cursor cursor){
        taskIdColumn = cursor.getColumnIndex("taskId");
        iconUrlColumn = cursor.getColumnIndex("iconUrl");
        completedDateColumn = cursor.getColumnIndex("completedDate");
        deviceIdColumn = cursor.getColumnIndex("deviceId");
        deviceSensitiveColumn = cursor.getColumnIndex("deviceSensitive");
        dueDateColumn = cursor.getColumnIndex("dueDate");
        endDateColumn = cursor.getColumnIndex("endDate");
        expiryDateColumn = cursor.getColumnIndex("expiryDate");
        groupColumn = cursor.getColumnIndex("group");
        inputStreamColumn = cursor.getColumnIndex("inputStream");
        insertDateColumn = cursor.getColumnIndex("insertDate");
        locationColumn = cursor.getColumnIndex("location");
        onSmartListColumn = cursor.getColumnIndex("onSmartList");
        payloadColumn = cursor.getColumnIndex("payload");
        recurringCompletionCounterColumn = cursor.getColumnIndex("recurringCompletionCounter");
        reminderColumn = cursor.getColumnIndex("reminder");
        scheduledDateColumn = cursor.getColumnIndex("scheduledDate");
        stateColumn = cursor.getColumnIndex("state");
        stateHistoryColumn = cursor.getColumnIndex("stateHistory");
        streamIdColumn = cursor.getColumnIndex("streamId");
        subTitleColumn = cursor.getColumnIndex("subTitle");
        tagColumn = cursor.getColumnIndex("tag");
        taskTypeColumn = cursor.getColumnIndex("taskType");
        titleColumn = cursor.getColumnIndex("title");
        weightColumn = cursor.getColumnIndex("weight");
        lastUpdateTimeColumn = cursor.getColumnIndex("lastUpdateTime");
        lastUpdateDateColumn = cursor.getColumnIndex("lastUpdateDate");
        taskActionColumn = cursor.getColumnIndex("taskAction");
    }

    /**
     * Converts the row the cursor currently points at, without moving the cursor. It relies on the
     * indexes bound by bindColumnIndexes and returns null only when the cursor itself is null.
     */
    private Task cursorToTask(Cursor cursor) {
        if (null == cursor) {
            return null;
        }

        String  taskId = cursor.getString(taskIdColumn);
        Task task = new Task(taskId);
        task.iconUrl = cursor.getString(iconUrlColumn);
        task.completedDate = cursor.getLong(completedDateColumn);
        task.deviceId = cursor.getString(deviceIdColumn);
        // deviceSensitive is true only for a stored value of exactly 1, whereas onSmartList below
        // is true for any positive value.
        task.deviceSensitive = cursor.getInt(deviceSensitiveColumn) == 1;
        task.dueDate = cursor.getLong(dueDateColumn);
        task.endDate = cursor.getLong(endDateColumn);
        task.expiryDate = cursor.getLong(expiryDateColumn);
        task.group = cursor.getInt(groupColumn);
        task.inputStream = cursor.getInt(inputStreamColumn);
        task.insertDate = cursor.getLong(insertDateColumn);
        try {
            // An empty or null location column leaves task.location as the Task constructor set
            // it.
            if (!TextUtils.isEmpty(cursor.getString(locationColumn))) {

                task.location = EdoUtilities.jsonMapper().readValue(cursor.getString(locationColumn), new TypeReference<HashMap<String, Object>>() {
                });
            }
        }catch(Exception e){
            // A location that fails to parse is only logged; the task is still built with the
            // remaining fields.
            e.printStackTrace();
        }
        task.onSmartList = cursor.getInt(onSmartListColumn) > 0;
        task.taskType = cursor.getInt(taskTypeColumn);
        try {
            // The payload text is parsed into a map, and the icon URL may then be derived from it.
            task.payload = EdoUtilities.jsonMapper().readValue(cursor.getString(payloadColumn), new TypeReference<HashMap<String, Object>>() {
            });
            if(task.payload != null && task.payload.get("taskIconURL") != null){
                // A stored non-empty iconUrl wins. For example, with a stored iconUrl of "" and
                // payload {"taskIconURL":"x"}, iconUrl becomes Task.adjustIconUrl("x").
                if(task.iconUrl == null || task.iconUrl.length() == 0){
                    task.iconUrl = Task.adjustIconUrl((String)task.payload.get("taskIconURL"));
                }
            }
            else {
                // When the payload is null or has no taskIconURL entry, iconUrl is set to "" even
                // if the column held a value.
                task.iconUrl = "";
            }
        }catch (Exception e){
            // If payload parsing throws, payload and iconUrl keep their earlier values and the
            // fields below are still read.
            e.printStackTrace();
        }
        task.recurringCompletionCounter = cursor.getInt(recurringCompletionCounterColumn);
        task.reminder = cursor.getInt(reminderColumn);
        task.scheduledDate = cursor.getLong(scheduledDateColumn);
        task.state = cursor.getInt(stateColumn);
        task.streamId = cursor.getString(streamIdColumn);
        task.subTitle = cursor.getString(subTitleColumn);
        task.tag = cursor.getString(tagColumn);
        task.taskAction = cursor.getInt(taskActionColumn);
        task.title = cursor.getString(titleColumn);
        task.weight = cursor.getInt(weightColumn);
        task.lastUpdateDate = cursor.getLong(lastUpdateDateColumn);
        task.lastUpdateTime = cursor.getLong(lastUpdateTimeColumn);
        return task;
    }

    /**
     * Returns active tasks from two queries appended one after the other. Types 2012, 2083 and 100
     * come first, ordered by earliest dueDate; all other types follow, ordered by latest dueDate.
     * Both parts require group 2 or 5 and state 1 or 4, and sort by weight descending first.
     */
    public synchronized ArrayList<Task> getTask() {

        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;
        try {
            // The first query takes only types 2012, 2083 and 100, with dueDate ascending after
            // weight.
            cursor = database.query(SMART_TASK_TABLE, null,
                    "([group]=? OR [group]=? ) AND ([state]=? OR [state]=?) AND ([taskType]=2012 OR [taskType]=2083 OR [taskType]=100)",
                    new String[]{String.valueOf(2), String.valueOf(5), String.valueOf(1), String.valueOf(4)}, null, null, "[weight] desc, [dueDate] asc, [insertDate] desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        }   catch (Exception e) {
            // Each query has its own try block, so a failure here keeps the rows already added and
            // the second query still runs.
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        try {
            // The second query takes every other taskType, with dueDate descending after weight,
            // so these tasks always come after the first group in the result.
            cursor = database.query(SMART_TASK_TABLE, null,
                    "([group]=? OR [group]=? ) AND ([state]=? OR [state]=?) AND ([taskType]<>2012 AND [taskType]<>2083 AND [taskType]<>100)",
                    new String[]{String.valueOf(2), String.valueOf(5), String.valueOf(1), String.valueOf(4)}, null, null, "[weight] desc, [dueDate] desc, [insertDate] desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns tasks with the same group and state filter as getTask(), excluding the given types,
     * in a single ordered query that ends with title ascending as the last tie-breaker.
     */
    public synchronized ArrayList<Task> getTask(List<Integer> exludeTypes) {

        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;
        StringBuilder taskTypeBuilder = new StringBuilder();
        Boolean isFirst = true;
        // Joins the types with commas; for example, [2012, 100] yields "2012,100", which is placed
        // straight into the selection text.
        for (Integer type : exludeTypes) {
            if (!isFirst) {
                taskTypeBuilder.append(",");
            }
            taskTypeBuilder.append(type);
            isFirst = false;
        }
        // The excluded types are inlined into the SQL, while group and state stay as bound
        // arguments.
        String selection = "([group]=? OR [group]=? ) AND ([state]=? OR [state]=?) AND ([taskType] not in (" + taskTypeBuilder + "))";
        try {
            cursor = database.query(SMART_TASK_TABLE, null, selection,
                    new String[]{String.valueOf(2), String.valueOf(5),
                            String.valueOf(1), String.valueOf(4)}, null, null, "[weight] desc, [dueDate] asc, [insertDate] desc, [title] asc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns tasks changed strictly after the given time, in no particular order. Types 2064 and
     * 5505 are excluded, and so are some 2082 announcement rows.
     */
    public synchronized ArrayList<Task> getUpdatedTasAfter(long time) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;
        try {
            // lastUpdateTime>? is a strict comparison, so a row whose lastUpdateTime equals time
            // is not returned.
            cursor = database.query(SMART_TASK_TABLE, null,
                    "lastUpdateTime>? AND taskType<>? AND taskType<>?",
                    new String[] {String.valueOf(time), String.valueOf(2064),
                            String.valueOf(5505)}, null, null, null);

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                // A 2082 task is dropped only when its payload announcementId equals one of the
                // four listed strings; other 2082 tasks are kept.
                if (task.taskType == 2082) { // skip certain announcement tasks
                    Object announcementId = task.payload.get("announcementId");
                    if (announcementId != null) {
                        if ("networkErr".equals(announcementId)
                                || "serverErr".equals(announcementId)
                                || "guestAccount".equals(announcementId)
                                || "evernotePromoMay2014".equals(announcementId)) {
                            continue;
                        }
                    }
                }
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace() ;
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks ;
    }

    /**
     * Looks up one task by its taskId.
     */
    public synchronized Task getTaskById(String id) {

        Cursor cursor = null;

        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                        "taskId=?",
                new String[]{id}, null, null, null);

            bindColumnIndexes(cursor);

            // Only the first matching row is converted; null means no row has this taskId.
            return cursor.moveToFirst() ? cursorToTask(cursor) : null;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        catch(OutOfMemoryError e){
            e.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the query or the conversion threw.
        return null;
    }

    /**
     * Returns every task of this type except those in state 3, with the most recently updated
     * first.
     */
    public synchronized ArrayList<Task> getTasksByType(int taskType) {
        ArrayList<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                    "taskType=? AND [state]<>?",
                    new String[]{String.valueOf(taskType), String.valueOf(3)}, null, null, " [lastUpdateTime] desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns tasks of this type in state 1 or 4, unordered.
     */
    public synchronized List<Task> getOpenTasksByType(int taskType) {
        ArrayList<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                    "taskType=? AND ([state]=? OR [state]=?)",
                    new String[]{String.valueOf(taskType), String.valueOf(1), String.valueOf(4)}, null, null, null);

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Same filter and order as getTasksByType(int), but it stops converting rows once limit tasks
     * have been collected.
     */
    public synchronized ArrayList<Task> getTasksByType(int taskType, int limit) {
        ArrayList<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                    "taskType=? AND [state]<>?",
                    new String[]{String.valueOf(taskType), String.valueOf(3)}, null, null, " [lastUpdateTime] desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
                // The check runs after each add, so a limit of 0 or below still returns one task
                // when any row matches; for example, limit 0 with three rows gives one task.
                if(tasks.size() >= limit){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns tasks in state 1 or 4 whose type is in the given list, with the most recently
     * updated first.
     */
    public synchronized List<Task> getTasksByTypes(List<Integer> taskTypes){
        List<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        // The whole selection is built as literal text. For example, types [7, 2083] produce
        // "([state]=1 OR [state]=4) AND ([taskType] in (7, 2083 ))".
        sb.append("([state]=").append(1);
        sb.append(" OR [state]=").append(4).append(")");

        sb.append(" AND ([taskType] in (");
        boolean first = true;
        for(Integer type : taskTypes){
            if(first){
                sb.append(type);
                first = false;
            }
            else {
                sb.append(", ").append(type);
            }
        }
        sb.append(" ))");
        try{
            // Selection arguments are null because every value is already inlined in the selection
            // text.
            cursor = database.query(SMART_TASK_TABLE, null,
                    sb.toString(),
                    null, null, null, " [lastUpdateTime] desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        }

        catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return tasks;
    }

    /**
     * Moves every row of this type that is not in state 3 to state 2, stamps both update times,
     * and returns the number of rows changed, or 0 on failure.
     */
    public synchronized int discardTasksByType(int taskType) {
        int rows = 0;
        Cursor cursor = null;
        // The instance monitor is held first, because the method is synchronized, and then
        // write_lock; other code that nests these two locks has to keep this same order.
        synchronized (EdoDatabaseHelper.write_lock) {
            try {
                ContentValues values = new ContentValues();
                // Seconds since the epoch, the same unit the other state-changing methods here
                // write.
                long currentTime = System.currentTimeMillis() / 1000;
                values.put("lastUpdateDate", currentTime);
                values.put("lastUpdateTime", currentTime);
                values.put("[state]", 2);

                rows = database.update(SMART_TASK_TABLE, values,
                        "taskType=? AND [state]<>?",
                        new String[]{String.valueOf(taskType), String.valueOf(3)});

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                if (null != cursor) {
                    cursor.close();
                    cursor = null;
                }
            }
            return rows;
        }
    }

    /**
     * Returns tasks with this inputStream value that are not in state 3, unordered.
     */
    public synchronized ArrayList<Task> getTasksByInputStream(int InputStream) {

        ArrayList<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                    "inputStream=? AND [state]<>?",
                    new String[]{String.valueOf(InputStream), String.valueOf(3)}, null, null, null);

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Like getTasksByInputStream, but it also leaves out state 2, so it excludes both states 3 and
     * 2.
     */
    public synchronized ArrayList<Task> getTasksByInputStream2(int InputStream) {

        ArrayList<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                    "inputStream=? AND [state]<>? AND  [state]<>?",
                    new String[]{String.valueOf(InputStream), String.valueOf(3), String.valueOf(2)}, null, null, null);

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns tasks in state 6 from group 2 or 5, excluding type 2082, with the most recently
     * updated first.
     */
    public synchronized ArrayList<Task> getCompletedTask() {
        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;

        try {
            String[] where = {String.valueOf(6), String.valueOf(2),
                    String.valueOf(5), String.valueOf(2082)};
            cursor = database.query(SMART_TASK_TABLE, null, "[state]=? AND ([group]=? OR [group]=?) AND [taskType] <>?", where, null, null, "lastUpdateTime desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return tasks;
    }

    /**
     * Returns tasks in state 5 from group 2 or 5, with the most recently updated first.
     */
    public synchronized ArrayList<Task> getScheduledTask() {
        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;
        try {
            cursor = database.query(SMART_TASK_TABLE, null,
                    "[state]=? AND ([group]=? OR [group]=?)",
                    new String[]{String.valueOf(5), String.valueOf(2),
                            String.valueOf(5)}, null, null, "lastUpdateTime desc");

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns up to count active tasks (state 1 or 4) of one type.
     */
    public synchronized ArrayList<Task> getSmartTaskByType(int type, int count) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        Cursor cursor = null;
        try {
            String order;
            // The same three types that getTask() sorts by earliest dueDate get ascending order
            // here. For example, type 2083 with count 3 gives " [dueDate] asc, [insertDate] desc,
            // [title] asc limit 3"; the limit rides on the ORDER BY text.
            if ((type == 2012) || (type == 2083) || (type == 100)) {
                order = " [dueDate] asc, [insertDate] desc, [title] asc limit " + count;
            } else {
                order = " [dueDate] desc, [insertDate] desc, [title] asc limit " + count;
            }

            cursor = database.query(SMART_TASK_TABLE, null,
                    "[taskType]=? AND ([state]=? OR [state]=? ) ",
                    new String[]{String.valueOf(type), String.valueOf(1), String.valueOf(4)}, null, null, order);

            bindColumnIndexes(cursor);

            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Returns type 2083 tasks in state 1, 4 or 3, soonest dueDate first, with ties broken by most
     * recent update and then by title.
     */
    public synchronized List<Task> getReminderTasks() {
        List<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        int taskType = 2083;
        String[] where = {String.valueOf(taskType), String.valueOf(1),
                String.valueOf(4), String.valueOf(3)};
        try {
            cursor = database.query(SMART_TASK_TABLE, null, "[taskType]=? AND ([state]=? OR [state]=? OR [state]=?)",
                    where, null, null, " [dueDate] asc, [lastUpdateTime] desc, [title] asc");

            bindColumnIndexes(cursor);
            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return tasks;
    }

    /**
     * Returns type 2083 tasks in state 6, using the same ordering as getReminderTasks.
     */
    public synchronized List<Task> getCompletedReminders() {
        List<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        int taskType = 2083;
        String[] where = {String.valueOf(taskType), String.valueOf(6)};
        try {
            cursor = database.query(SMART_TASK_TABLE, null, "[taskType]=? AND [state]=?",
                    where, null, null, " [dueDate] asc, [lastUpdateTime] desc, [title] asc");

            bindColumnIndexes(cursor);
            while (cursor.moveToNext()) {
                Task task = cursorToTask(cursor);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return tasks;
    }

    /**
     * Counts rows of this type in state 1 or 4 by fetching only the id column and taking the
     * cursor's row count; it returns 0 on failure.
     */
    public synchronized int getSmartTaskCountByType(int type) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = database.rawQuery("SELECT [id] FROM " + SMART_TASK_TABLE + " WHERE [taskType]=? AND ([state]=? OR [state]=? ) ",
                    new String[] { String.valueOf(type), String.valueOf(1), String.valueOf(4)});

            if (null != cursor) {
                // The cursor is closed and nulled right after counting, so the finally branch does
                // work only when an exception came after the query returned.
                count = cursor.getCount();

                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                count = cursor.getCount();
                cursor.close();
                cursor = null;
            }
        }

        return count;
    }

    /**
     * Same counting method, limited to state 4.
     */
    public synchronized int getOpenedSmartTaskCountByType(int type) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = database.rawQuery("SELECT [id] FROM " + SMART_TASK_TABLE + " WHERE [taskType]=? AND [state]=? ",
                    new String[] { String.valueOf(type), String.valueOf(4) });

            if (null != cursor) {
                count = cursor.getCount();

                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                count = cursor.getCount();
                cursor.close();
                cursor = null;
            }
        }

        return count;
    }

    /**
     * Same counting method, limited to state 1.
     */
    public synchronized int getProposedSmartTaskCountByType(int  type) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = database.rawQuery("SELECT [id] FROM " + SMART_TASK_TABLE + " WHERE [taskType]=? AND [state]=? ",
                    new String[] { String.valueOf(type), String.valueOf(1)});

            if (null != cursor) {
                count = cursor.getCount();

                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                count = cursor.getCount();
                cursor.close();
                cursor = null;
            }
        }

        return count;
    }

    /**
     * Writes only the payload and the two update times from the task. It returns -1, without
     * touching the database, when serialization gives null; otherwise it returns the number of
     * rows updated.
     */
    public int updateTaskPayload(Task task) {
        int r = -1;
        ContentValues values = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            String taskProperty = EdoUtilities.objToJsonString(task.payload);
            if (null != taskProperty) {
                values.put("payload", taskProperty);
                values.put("lastUpdateDate", task.lastUpdateDate);
                values.put("lastUpdateTime", task.lastUpdateTime);
                r = database.update(SMART_TASK_TABLE, values, "taskId=?", new String[]{task.getTaskId()});
            }
        }
        return r;
    }

    /**
     * Replaces the stored payload text and lastUpdateTime for one taskId; lastUpdateDate is left
     * as it was. Returns the number of rows updated.
     */
    public int updateTaskPayload(String taskId, String payLoadJson, long taskTime) {
        ContentValues values = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            values.put("payload", payLoadJson);
            values.put("lastUpdateTime", taskTime);

            return database.update(SMART_TASK_TABLE, values, "taskId=?", new String[]{taskId});
        }
    }

    /**
     * Light read of state-related columns for every task of a type that is not in state 3, with
     * the most recently updated first. Fields outside the projection keep their Task constructor
     * defaults.
     */
    public synchronized ArrayList<Task> getTasksState(int type) {
        ArrayList<Task> tasks = new ArrayList<Task>();
        String[] columns = new String[]{"[taskId]", "[taskType]", "[state]", "[lastUpdateTime]", "[lastUpdateDate]", "[onSmartList]", "[recurringCompletionCounter]", "[completedDate]"};
        Cursor cursor = null;
        try {
            String selection = "[taskType]=? AND [state] <>?";
            String[] selectArg = new String[]{String.valueOf(type), String.valueOf(3)};
            cursor = database.query(SMART_TASK_TABLE, columns, selection, selectArg, null, null, "[lastUpdateTime] desc");

            Task task;
            String taskId;
            while (cursor.moveToNext()) {
                // The positions 0 to 7 follow the order of the columns array, so reordering that
                // array changes which field each read fills.
                taskId = cursor.getString(0);
                task = new Task(taskId);
                task.taskType = cursor.getInt(1);
                task.state = cursor.getInt(2);
                task.lastUpdateTime = cursor.getInt(3);
                task.lastUpdateDate = cursor.getInt(4);
                task.onSmartList = cursor.getInt(5) > 0;
                task.recurringCompletionCounter = cursor.getInt(6);
                task.completedDate = cursor.getInt(7);
                tasks.add(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return tasks;
    }

    /**
     * Writes only state, the two update times, onSmartList, recurringCompletionCounter and
     * completedDate for the task's row.
     */
    public int updateTaskState(Task task) {
        ContentValues contentValues = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            contentValues.put("state", task.state);
            contentValues.put("lastUpdateDate", task.lastUpdateDate);
            contentValues.put("lastUpdateTime", task.lastUpdateTime);
            contentValues.put("onSmartList", task.onSmartList);
            contentValues.put("recurringCompletionCounter", task.recurringCompletionCounter);
            contentValues.put("completedDate", task.completedDate);

            return database.update(SMART_TASK_TABLE, contentValues, "taskId=?", new String[]{task.getTaskId()});
        }
    }

    /**
     * Sets one state on several tasks, stamping both update times with the current seconds, and
     * returns the number of rows changed.
     */
    public int updateTasksState(List<String> taskIds, int newState) {
        ContentValues contentValues = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            contentValues.put("state", newState);
            long current = System.currentTimeMillis() / 1000;
            contentValues.put("lastUpdateDate", current);
            contentValues.put("lastUpdateTime", current);

            StringBuilder builder = new StringBuilder();
            builder.append("taskId in (");
            int size = taskIds.size();
            for (int i = 0; i < size; i++) {
                if (i > 0) {
                    builder.append(",");
                }
                // Each id is quoted and escaped by sqlEscapeString. For example, ids a and b give
                // "taskId in ('a','b')", which is why the call passes no selection arguments.
                builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(taskIds.get(i))));
            }

            builder.append(")");


            return database.update(SMART_TASK_TABLE, contentValues, builder.toString(), null);
        }
    }

    /**
     * Single-id form of updateTasksState(List<String>, int), building the same escaped IN clause
     * around one value.
     */
    public int updateTaskState(String taskId, int newState){
        ContentValues contentValues = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            contentValues.put("state", newState);
            long current = System.currentTimeMillis() / 1000;
            contentValues.put("lastUpdateDate", current);
            contentValues.put("lastUpdateTime", current);

            StringBuilder builder = new StringBuilder();
            builder.append("taskId in (").append(DatabaseUtils.sqlEscapeString(String.valueOf(taskId))).append(")");

            return database.update(SMART_TASK_TABLE, contentValues, builder.toString(), null);
        }
    }
    /**
     * Pushes state fields for tasks changed at or after lastSyncTime, all in one transaction. For
     * example, with lastSyncTime 1000, a task at 999 is skipped and one at 1000 is written.
     */
    public int updateTasksState(List<Task> tasks, long lastSyncTime) {
        int result = 0;
        ContentValues contentValues = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            database.beginTransaction();
            try {
                for (Task task : tasks) {

                    if (task.lastUpdateTime >= lastSyncTime) {
                        contentValues = new ContentValues();
                        contentValues.put("state", task.state);
                        contentValues.put("lastUpdateDate", task.lastUpdateDate);
                        contentValues.put("lastUpdateTime", task.lastUpdateTime);
                        contentValues.put("onSmartList", task.onSmartList);
                        contentValues.put("recurringCompletionCounter", task.recurringCompletionCounter);
                        contentValues.put("completedDate", task.completedDate);

                        int rows = database.update(SMART_TASK_TABLE, contentValues, "taskId=?", new String[]{task.getTaskId()});
                        // Only an update that hits exactly one row is counted, so a taskId
                        // matching no row, or several rows, does not add to the result.
                        if (rows == 1) {
                            result++;
                        }

                    }
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        return result;
    }

    /**
     * Sets the state on every row of the type, whatever its current state, and stamps both update
     * times.
     */
    public int updateTaskStateByType(int type, int newState) {
        ContentValues contentValues = new ContentValues();
        synchronized (EdoDatabaseHelper.write_lock) {
            contentValues.put("state", newState);
            long current = System.currentTimeMillis() / 1000;
            contentValues.put("lastUpdateDate", current);
            contentValues.put("lastUpdateTime", current);

            return database.update(SMART_TASK_TABLE, contentValues, "[taskType]=?", new String[]{String.valueOf(type)});
        }
    }

    /**
     * Moves type 7 tasks in state 1 or 4 to state 6, stamping lastUpdateTime and completedDate
     * with the current seconds; lastUpdateDate is not changed.
     */
    public int completeAllMergeContactTasks() {
        ContentValues values = new ContentValues();
        String[] where = {String.valueOf(7), String.valueOf(1), String.valueOf(4)};
        synchronized (EdoDatabaseHelper.write_lock) {
            long currentTime = System.currentTimeMillis() / 1000;
            values.put("state", 6);
            values.put("lastUpdateTime", currentTime);
            values.put("completedDate", currentTime);

            return database.update(SMART_TASK_TABLE, values, "[taskType]=? AND ([state]=? OR [state]=?)", where);
        }
    }

    /**
     * Returns the titles of tasks of this type that are not in state 6, in the order the database
     * returns them.
     */
    public ArrayList<String> getTaskTitleByType(int type) {
        ArrayList<String> taskState = new ArrayList<String>();

        String[] columns = new String[]{"[id]", "[title]"};
        Cursor cursor= null;
        try {
            cursor = database.query(SMART_TASK_TABLE, columns, "[taskType]=? AND [state]<>?",
                    new String[]{String.valueOf(type), String.valueOf(6)}, null, null, null);
            int columnIndex = cursor.getColumnIndex("title");
            while (cursor.moveToNext()) {
                taskState.add(cursor.getString(columnIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return taskState;
    }

    /**
     * Returns the streamId of each task of this type in state 1 or 4.
     */
    public ArrayList<String> getTaskStreamIdByType(int type){

        ArrayList<String> streamIds = new ArrayList<>();

        String[] columns = new String[]{"[id]", "[streamId]"};
        Cursor cursor= null;
        try {
            cursor = database.query(SMART_TASK_TABLE, columns, "[taskType]=? AND ( [state]=? OR [state]=? )",
                    new String[]{String.valueOf(type), String.valueOf(1), String.valueOf(4)}, null, null, null);
            while (cursor.moveToNext()) {
                // Position 1 is streamId because the projection lists id first.
                streamIds.add(cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return streamIds;
    }

    /**
     * Returns the stored state of the first row with this taskId, or -1 when there is no such row
     * or the query fails.
     */
    public int getTaskState(String taskId) {
        int taskCount = -1;
        Cursor cursor = null;

        try {
            cursor = database.query(SMART_TASK_TABLE, new String[]{"[id]", "[state]"}, "[taskId]=?", new String[]{taskId}, null, null, null);

            if (cursor.moveToFirst()) {
                taskCount = cursor.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return taskCount;
    }

    /**
     * Moves tasks with this streamId to state 3 unless they are already in state 6 or 3. It
     * returns true only when at least one row changed.
     */
    public boolean expireTaskByStreamId(String streamId){
        ContentValues contentValues = new ContentValues();
        boolean result = true;
        String[] where = {  streamId, String.valueOf(6), String.valueOf(3) };
        synchronized (EdoDatabaseHelper.write_lock) {
            contentValues.put("state", 3);
            contentValues.put("lastUpdateTime", System.currentTimeMillis() / 1000);
            result = database.update(SMART_TASK_TABLE, contentValues, "streamId=? AND [state]<>? AND [state]<>?", where) > 0;
        }
        return result;
    }

    /**
     * Removes all rows whose taskType is in the list and returns the number deleted.
     */
    public int expireTaskByTypeList(List<Integer> typeList){
        int result = 0;
        // A null or empty list returns 0 without touching the database.
        if(typeList == null || typeList.isEmpty()) return result;
        StringBuilder builder = new StringBuilder();
        builder.append( "[taskType] in (");
        boolean first = true;
        for(Integer type : typeList){
            if(first){
                first = false;
            }
            else builder.append(",");

            // Each type is wrapped in single quotes; for example, [7, 2083] yields "[taskType] in
            // ('7','2083')".
            builder.append("'").append(type.toString()).append("'");
        }
        builder.append(")");

        synchronized (EdoDatabaseHelper.write_lock) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("state", 3);
            contentValues.put("lastUpdateTime", System.currentTimeMillis() / 1000);
            result = database.delete(SMART_TASK_TABLE, builder.toString(), null) ;
        }

        EdoLog.d(logTag, "expireTaskByTypeList: rows = " + result);
        return result;
    }

    /**
     * Merges new payload entries into stored payloads. It first reads the stored payload of each
     * listed taskId, then merges each one with the matching update, then writes every merged
     * payload back with one shared timestamp.
     */
    public void updateTaskPayload(List<Task.TaskPayLoad> taskPayLoadList){
        StringBuilder builder = new StringBuilder();
        // Ids are escaped and inlined, so the raw query needs no arguments; ids with no stored row
        // simply do not come back and are not written.
        builder.append( "SELECT taskId, payload FROM ").append( SMART_TASK_TABLE).append(" WHERE taskId in (");
        boolean first = true;
        for(Task.TaskPayLoad payLoad : taskPayLoadList){
            if(first){
                first = false;
            }
            else builder.append(",");

            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(payLoad.taskId)));
        }
        builder.append(")");

        List<Task.TaskPayLoad> validPayloads = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            // This read is not under write_lock, and each later write is a separate update, so the
            // batch is not atomic.
            cursor = database.rawQuery(builder.toString() , null);
            int taskIdColumn = cursor.getColumnIndex("taskId");
            int payloadColumn = cursor.getColumnIndex("payload");
            while(cursor.moveToNext())
            {
                Task.TaskPayLoad payLoad = new Task.TaskPayLoad();
                payLoad.taskId = cursor.getString( taskIdColumn);
                payLoad.payload = cursor.getString( payloadColumn);
                validPayloads.add(payLoad);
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

        // merge the stored payloads with the given ones
        for(Task.TaskPayLoad resultPayload : validPayloads){
            Task.TaskPayLoad updatePayload = findPayloadByTaskId(taskPayLoadList, resultPayload.taskId);
            // Each stored payload is combined with the caller's payload for the same taskId
            // through mergePayloadJson.
            resultPayload.payload = mergePayloadJson(resultPayload.payload, updatePayload.payload);
        }

        // All rows in this batch get the same lastUpdateTime, in seconds.
        long taskTime = System.currentTimeMillis()/1000;
        for(Task.TaskPayLoad payLoad : validPayloads){
            updateTaskPayload(payLoad.taskId ,payLoad.payload, taskTime);
        }
    }

    /**
     * Returns the first entry whose taskId equals the given one, or null when none matches.
     */
    private Task.TaskPayLoad findPayloadByTaskId(List<Task.TaskPayLoad> payLoadList, String taskId){
        Task.TaskPayLoad result = null;
        for(Task.TaskPayLoad payLoad : payLoadList){
            if(payLoad.taskId.equals(taskId)){
                result = payLoad;
                break;
            }
        }
        return result;
    }

    /**
     * Combines two JSON objects at the top level only. For example, {"a":1,"b":{"x":1}} merged
     * with {"b":{"y":2}} gives {"a":1,"b":{"y":2}}, because nested objects are replaced rather
     * than merged.
     */
    private String mergePayloadJson(String payloadA, String payloadB){
        String result = payloadA;
        //merge payloadA and payloadB, entries of payloadB win
        ObjectMapper objectMapper = EdoUtilities.jsonMapper();
        try {
            JsonNode nodeA = objectMapper.readTree(payloadA);
            JsonNode nodeB = objectMapper.readTree(payloadB);

            HashMap<String, JsonNode> objA = objectMapper.convertValue(nodeA, new TypeReference<HashMap<String, JsonNode>>() {
            });
            HashMap<String, JsonNode> objB = objectMapper.convertValue(nodeB, new TypeReference<HashMap<String, JsonNode>>() {
            });

            objA.putAll(objB);
            result = objectMapper.writeValueAsString(objA);


        } catch (Exception e) {
            // On any parse or conversion failure the stored payloadA is returned unchanged, so a
            // bad update leaves the row's payload as it was.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Ages rows so that clearObsoleteData will remove them: state 3 rows get an expiryDate 15 days
     * back, and state 6 rows get a lastUpdateTime 15 days back. Returns the total number of rows
     * changed by the two updates.
     */
    public int testClear() {
        long current = System.currentTimeMillis() / 1000;
        // 15 days is 1,296,000 seconds; with a current time of 2,000,000, the stamp is 704,000,
        // below the 790,400 cutoff that clearObsoleteData would compute at that moment.
        long expiredTime = current - (15 * 24 * 60 * 60);// 15 days
        long archiveTime = current - (15 * 24 * 60 * 60);

        String[] expiredTaskArgs = {String.valueOf(3)};
        String[] discardedTaskArgs = {String.valueOf(6)};
        int result = 0;
        synchronized (EdoDatabaseHelper.write_lock) {
            ContentValues values = new ContentValues();
            values.put("expiryDate", expiredTime);
            result = database.update(SMART_TASK_TABLE, values, "[state]=?", expiredTaskArgs);

            values = new ContentValues();
            values.put("lastUpdateTime", archiveTime);
            result += database.update(SMART_TASK_TABLE, values, "[state]=?", discardedTaskArgs);
        }
        return result;
    }

    /**
     * Deletes rows whose expiryDate is older than 14 days (1,209,600 seconds), and state 6 rows
     * last updated before that same cutoff. Returns the number of rows deleted.
     */
    public int clearObsoleteData() {
        long current = System.currentTimeMillis() / 1000;
        long deletedTime = current - (14 * 24 * 60 * 60);// 14 days
        long expiredTime = current - (14 * 24 * 60 * 60); // 14 days
        String[] deleteTaskArgs = {String.valueOf(deletedTime), String.valueOf(6), String.valueOf(expiredTime)};
        int result;
        synchronized (EdoDatabaseHelper.write_lock) {
            // An expiryDate of 0 is below any positive cutoff, so rows stored with that value are
            // deleted as well; a NULL expiryDate does not satisfy the comparison.
            result = database.delete(SMART_TASK_TABLE, "expiryDate<? OR ([state] =? AND [lastUpdateTime]<?)", deleteTaskArgs);
        }
        return result;
    }

    /**
     * Finds a 2082 task whose inputStream column equals the given announcement id. It returns the
     * first such row, or null when there is none or the query fails.
     */
    public synchronized Task getAnnouncementTask(int announcementId) {
        Task task = null;
        Cursor cursor = null;
        try {
            String[] where = {String.valueOf(2082),
                String.valueOf(announcementId)};
            cursor = database.query(SMART_TASK_TABLE, null , "[taskType]=? AND [inputStream]=?", where, null, null, null);
            bindColumnIndexes(cursor);
            if (cursor.moveToNext()) {
                task = cursorToTask(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return task;
    }

    /**
     * Deletes tasks of this type in state 1 or 4 and returns how many were removed.
     */
    public int rejectTasksByType(int taskType) {
        synchronized (EdoDatabaseHelper.write_lock) {
            String[] where = {String.valueOf(taskType),
                    String.valueOf(1),
                    String.valueOf(4)};
            return database.delete(SMART_TASK_TABLE, "[taskType]=? AND ([state]=? OR [state]=?)", where);
        }
    }

}
