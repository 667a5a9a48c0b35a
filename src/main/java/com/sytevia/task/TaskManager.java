/*
 * Holds the single shared manager that parses, stores and filters smart tasks. Incoming JSON goes
 * through storeTasks or updateTask into the DAL singleton, and some task types are also handed to
 * the reminder scheduler. The smart-list path is filterBySmartListRules. It resets the per-recipe
 * visibleCounts map and runs each task through doesTaskPassSmartlistRules until the size cap is
 * reached. It then reweights the survivors by type and local hour and sorts them with
 * TaskWeightComparator. visibleCounts is shared instance state, so resetTaskCount must run before
 * the methods that update counts, and the static helpers read user settings to decide which tasks
 * or automatic actions apply.
 */
package com.sytevia.task;

import android.content.ContentValues;
import android.util.SparseIntArray;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TaskManager {
    public static String TAG = "Task";
    /**
     * Orders tasks by descending weight: when task1 has the lower weight the result is 1, so it
     * sorts after. At equal weight, two tasks that are both type 2012, 2083 or 100 put the earlier
     * dueDate first. Two tasks of any other shared type put the later dueDate first, and tasks of
     * different types compare equal. Example: weights 840 and 839 give -1, so the 840 task leads.
     */
    public static class TaskWeightComparator implements Comparator<Task>
    {
        @Override
        public int compare(Task task1, Task task2)
        {
            int ret = -1;
            if (task1.weight <= task2.weight) {
                if (task1.weight == task2.weight) {
                    if (task1.taskType == 2012 && task2.taskType == 2012 ||
                            task1.taskType == 2083 && task2.taskType == 2083 ||
                            task1.taskType == 100 && task2.taskType == 100) {
                        if (task1.dueDate < task2.dueDate) {
                            // earlier first
                            ret = -1;
                        }
                        else if (task1.dueDate > task2.dueDate){
                            ret = 1;
                        }
                        else {
                            ret = 0;
                        }
                    } else if (task1.taskType == task2.taskType) {
                        if (task1.dueDate > task2.dueDate) {
                            // later first
                            ret = -1;
                        } else if (task1.dueDate < task2.dueDate) {
                            ret = 1;
                        } else {
                            ret = 0;
                        }
                    } else {
                        ret = 0;
                    }
                } else {
                    ret = 1;
                }
            }

            return ret;
        }
    }
    public static final int STORE_TASK_ALL = 0;
    public static final int STORE_TASK_PAYLOAD = 1;
    public static final int STORE_TASK_STATE = 2;

    /**
     * 缓存实例
     */
    private static TaskManager instance = null;

    /**
     * Per-recipe count of tasks counted onto the smart list in the current pass, keyed by recipe
     * doId. It is null until resetTaskCount runs, and SparseIntArray reads an absent key as 0.
     */
    private SparseIntArray visibleCounts = null;

    private TaskManager() {}

    /**
     *
     * @return 返回静态实例
     */
    public static synchronized TaskManager getInstance()
    {
        if(instance==null){

            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * 解析info中的任务数据并更新对应的Task
     * @param info 要处理的任务的信息
     * @return 处理后的Task, 失败时返回null
     */
    public Task updateTask(String info)
    {
        Task task = null;
        try {
            // Any parse failure lands in the catch and yields null. So does a missing taskId,
            // because get returns null and asText then throws.
            JsonNode jsonNode =EdoUtilities.jsonMapper().readTree(info);
            String id = jsonNode.get("taskId").asText();
            task = new Task(id);
            if (task.loadFromJSONObj(jsonNode))
            {
                // Both update stamps are set in seconds before the DAL write.
                task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis() / 1000;
                EdoSmartTaskDAL.getInstance().updateTask(task);
            }
            else {
                task = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            task = null;
        }
        return task;
    }

    public boolean persistTasks() {
        return false;
    }

    /**
     * 将任务集合转化为json字符串
     * @param tasks 任务集合
     */
    public static String tasksToJson(List<Task> tasks)
    {
        // Stays "[]" if building throws, so a partly built buffer is discarded.
        String ret = "[]";
        try {
            StringBuilder jsonBuffer = new StringBuilder();
            jsonBuffer.append("[");
            boolean first = true;
            for (Task task : tasks)
            {
                // The comma goes before every element but the first, and an empty list gives "[]".
                if (first) {
                    first = false;
                }
                else {
                    jsonBuffer.append(",");
                }

                task.toJsonString(jsonBuffer);
            }


            jsonBuffer.append("]");
            ret = jsonBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     *
     * @param tasks  可用json管理的任务集合
     * @return 如果任务存储成功 返回任务数量否则-1
     */
    public int storeTasks(JsonNode tasks)
    {
        int ret = 0;
        // A non-array root is rejected with -1 before anything is scheduled or written.
        if (!tasks.isArray())
        {
            EdoLog.w(TAG, "Invalid tasks array");
            return -1;
        }

        List<ContentValues> valuesList = new ArrayList<ContentValues>();
        List<ContentValues> scheduledTaksList = new ArrayList<ContentValues>();

        ContentValues values = null;

        try {
            EdoSmartTaskDAL dao = EdoSmartTaskDAL.getInstance();

            for (final Iterator<JsonNode> it = tasks.iterator(); it.hasNext(); ) {

                JsonNode jsonValue = it.next();
                values = Task.jsonNodeToContentValues(jsonValue);
                if (values != null) {
                    // Rows without a readable taskType get -1 and are stored like any other row.
                    int taskType = getTaskTypeFromValues(values);
                    // Type 0x823 rows are queued for scheduling and also fall through to be
                    // stored, while type 5505 rows are dropped entirely.
                    if (taskType == 0x823) {
                        scheduledTaksList.add(values);
                    }
                    else if (taskType == 5505){
                        // 该类型的任务不存储
                        continue;
                    }
                    valuesList.add(values);
                }
            }

            // Scheduling runs before the bulk store, and an exception from either returns -1
            // instead of the count.
            scheduleTasks(scheduledTaksList);
            dao.storeSmartTask2(valuesList);
            ret = valuesList.size();


        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    /**
     * Counts are rebuilt from zero on each call, and the lock keeps concurrent callers from mixing
     * their counts. Tasks are taken in input order and the loop stops once size tasks pass, so
     * later tasks are neither checked nor marked. With size 0 or less, the first passing task is
     * still kept. Weights are applied only to the kept tasks, then the list is sorted.
     */
    public ArrayList<Task> filterBySmartListRules(List<Task> tasks, int size)
    {
        ArrayList<Task> ret = new ArrayList<Task>();
        synchronized (this) {
            resetTaskCount();
            for (Task task : tasks) {
                if (doesTaskPassSmartlistRules(task)) {
                    ret.add(task);
                    if (ret.size() >= size) {
                        break;
                    }
                }

            }
            applySmartlistWeights(ret);
            Collections.sort(ret, new TaskWeightComparator());
        }
        return ret;
    }

    /**
     * Applies the same rule check without the size cap, reweighting or sorting, so the result
     * keeps input order.
     */
    public ArrayList<Task> filterBySmartListRules2(List<Task> tasks, int size)
    {
        ArrayList<Task> ret = new ArrayList<Task>();
        synchronized (this) {
            resetTaskCount();
            for (Task task : tasks) {
                if (doesTaskPassSmartlistRules(task)) {
                    ret.add(task);
                }

            }
        }
        return ret;
    }

    /**
     * 判断该任务是否满足smartlist的筛选规则
     */
    public boolean doesTaskPassSmartlistRules(Task task)
    {
        boolean ret = false;
        // Only proposed or open tasks with an active recipe are considered; any other task returns
        // false untouched.
        if (task.state == Task.TaskProposedState || task.state == Task.TaskOpenState) {
            Recipe featureRecipe = task.recipe();
            if (featureRecipe != null && featureRecipe.isActive()) {
                int maxCount = 0;

                // An expired task is expired in place and fails without touching the counts.
                if (task.isExpired()) {
                    task.expire();
                }
                else {
                    long currentTime = System.currentTimeMillis()/1000;
                    maxCount = featureRecipe.getMaxVisibleCount();
                    // The count is raised before the limit test, so the task being judged counts
                    // itself. With maxCount 2, the first two tasks of a recipe see 1 and 2 and
                    // pass; the third sees 3 and fails. This needs resetTaskCount to have run,
                    // since visibleCounts starts null.
                    if (maxCount > 0) {
                        int visibleCount = getVisibleCount(featureRecipe.doId);
                        visibleCounts.put(featureRecipe.doId, visibleCount + 1);
                    }
                    // A task is marked and logged as shown the first time it reaches here, even
                    // when the limit check below then rejects it.
                    if (!task.onSmartList) {
                        task.onSmartList = true;
                        task.lastUpdateTime = task.lastUpdateDate = currentTime;
                        EdoReporting.logEventForTask("1_Prop", task);
                    }
                    // A maxCount of zero or less means no limit.
                    if (maxCount <= 0 || getVisibleCount(featureRecipe.doId) <= maxCount) {
                        ret = true;
                    }
                }

            }
        }
        return ret;
    }

    public void resetTaskCount()
    {
        visibleCounts = new SparseIntArray();
    }
    
    /**
     * Counts and marks a task the way the rule check does, but without the state, expiry or limit
     * checks. task.recipe() must not be null here, unlike in removeFromSmartlist.
     */
    public void putOnSmartlist(Task task)
    {
        Recipe feature = task.recipe();
        int maxCount = feature.getMaxVisibleCount();
        if (maxCount > 0)
        {
            int visibleCount = getVisibleCount(feature.doId);
            visibleCounts.put(feature.doId, visibleCount+1);
        }
        if (!task.onSmartList) {
            task.onSmartList = true;
            long currentTime = System.currentTimeMillis()/1000;
            task.lastUpdateTime = task.lastUpdateDate = currentTime;
            EdoReporting.logEventForTask("1_Prop", task);
        }
    }

    /**
     * Undoes putOnSmartlist's count only for tasks currently marked, so a second call on the same
     * task changes nothing.
     */
    public void removeFromSmartlist(Task task)
    {
        if (task.onSmartList) {
            Recipe feature = task.recipe();
            if (feature != null && feature.getMaxVisibleCount() > 0)
            {
                int visibleCount = getVisibleCount(feature.doId);
                visibleCounts.put(feature.doId, visibleCount - 1);
            }
            task.onSmartList = false;
        }
    }

    private int getVisibleCount(int doId)
    {
        return visibleCounts.get(doId);
    }

    /**
     * Deletes every stored task through the DAL; visibleCounts is left as it is.
     */
    public void reset()
    {
        EdoSmartTaskDAL.getInstance().deleteAllTask();
    }

    /**
     * Each task starts from its recipe weight, may then be overridden by the local hour, and may
     * then be overridden by a near due date; the later rule wins. Example at 07:30: a 2003 task
     * gets 840 and a 2011 task gets 839. At 16:00 a 2002 task gets 840.
     */
    private void applySmartlistWeights(List<Task> tasks) {
        final int[] timeSensitiveTaskTypes = new int[]{101, 100, 13, 2030 };
        final int[] highPriorityTaskTypesInMorning = new int[]{2003, 2011, 2002, 101, 100, 13, 2030 };

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        boolean isInMorning = hour >= 5 && hour < 9; // 5-9 am
        boolean isInAfternoon = hour >= 15 && hour < 19; // 3-7 pm
        boolean isInEvening = hour >= 19 && hour < 21; // 7-9 pm

        for (Task task : tasks) {
            // Default weight comes from the recipe
            task.weight = task.recipe().weight;

            // Apply smart list weight modification
            if (isInMorning) {
                switch (task.taskType) {
                    case 2003:
                        task.weight = 840;
                        break;
                    case 2011:
                        task.weight = 839;
                        break;
                    default:
                        break;
                }
           }else if (isInAfternoon) {
                switch (task.taskType) {
                    case 2002:
                        task.weight = 840;
                        break;
                    default:
                        break;
                }
            }

            // Apply time sensitive weight modification
            boolean isTimeSensitiveTask = false;
            if (!isTimeSensitiveTask && !isTimeSensitiveTask) {
                for (int i=0;i<timeSensitiveTaskTypes.length; ++i) {
                    if (timeSensitiveTaskTypes[i] == task.taskType) {
                        isTimeSensitiveTask = true;
                        break;
                    }
                }
            }

            // A zero dueDate means the task has no due date, so the due check is skipped.
            if (isTimeSensitiveTask && task.dueDate != 0) {
                boolean isSub1DayTask = 100 == task.taskType;
                long timeDiff = 4 * 3600; // 4 hours

                if (isSub1DayTask)
                    timeDiff = 12 * 3600; // 12 hours
                // dueDate is compared in seconds, and a past due date gives a negative gap, so it
                // also matches. Example: a type-101 task due in 3 hours (10800 < 14400) gets 838,
                // and a type-100 task due in 10 hours (36000 < 43200) gets 830. Either value
                // replaces any hour-based weight.
                if ((task.dueDate - System.currentTimeMillis() / 1000) < timeDiff) {
                    task.weight = isSub1DayTask ? 830 : 838;
                }
            }
        }
    }

    /**
     * 自动添加联系人的设置, 依次为: 自动保存, Exchange, Evernote, Salesforce, LinkedIn邀请
     */
    public static boolean[] isAutoAddContact()
    {
        boolean[] bools = {false, false, false, false, false};
        // All five flags stay false unless the access type is nonzero, recipe 10 is active and the
        // premium feature is enabled.
        if (UserManager.getInstance().getAccessType() != 0 && RecipeManager.getInstance().isActive(10)
                && EdoConfig.getInstance().premiumFeatureEnable("autoAddContacts")) {
            HashMap<String, Object> settings = UserManager.getInstance().getDoSettings(10, null);
            if (settings != null) {
                Object autoSaveObj = settings.get("autoSave");
                // Settings may hold booleans or strings. A string counts only if it equals "true"
                // ignoring case, and any other type leaves the flag false.
                if (autoSaveObj != null) {
                    if (autoSaveObj instanceof Boolean) {
                        bools[0] = (Boolean) autoSaveObj;
                    } else if (autoSaveObj instanceof String) {
                        bools[0] = "true".equalsIgnoreCase((String) autoSaveObj);
                    }
                    // Flags 1 to 4 are read only when the first flag is on; otherwise they stay
                    // false.
                    if (bools[0]) {
                        String[] targetKeys = {"autoSaveToExchange", "autoSaveToEvernote",
                                "autoSaveToSalesforce", "autoInviteOnLinkedIn"};
                        for (int i = 0; i < targetKeys.length; i++) {
                            Object targetObj = settings.get(targetKeys[i]);
                            if (targetObj instanceof Boolean) {
                                bools[i + 1] = (Boolean) targetObj;
                            } else if (targetObj instanceof String) {
                                bools[i + 1] = "true".equalsIgnoreCase((String) targetObj);
                            }
                        }
                    }
                }
            }
        }

        return bools;
    }

    /**
     * 从Values中获取taskType的Int值
     */
    private static int getTaskTypeFromValues(ContentValues values)
    {
        int ret = -1;
        try {
            // A missing key returns null, and unboxing it throws, which leaves -1.
            ret = values.getAsInteger("taskType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 从json节点中获取taskType的Int值
     */
    public static int getTaskType(JsonNode node)
    {
        int ret = -1;
        try {
            JsonNode typeNode = node.get("taskType");
            // A missing taskType gives 0, while a read that throws, such as on a null node, gives
            // -1.
            ret = typeNode == null ? 0 : typeNode.asInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 为仍在进行中且尚未到期的任务安排提醒
     */
    private void scheduleTasks(List<ContentValues> valuesList)
    {
        long currentTime = System.currentTimeMillis() / 1000;
        for (ContentValues values : valuesList) {
            Task task;
            try {
                task = Task.contentValuesToTask(values);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            // Skips rows that are not open or proposed, and rows whose dueDate in seconds is now
            // or already past. A row that fails conversion is skipped earlier.
            if (task.state != Task.TaskOpenState && task.state != Task.TaskProposedState || task.dueDate - currentTime <= 0) {
                continue;
            }
            task.formatSubtitle();
            EdoScheduledHelper.schedule(AQUtility.getContext(), task);
        }
    }

    /**
     * 根据用户的发现设置判断是否显示生日任务
     */
    public static boolean shouldShowBirthdayTask(Task task) {
        boolean ret = false;
        try {
            // Any exception, such as a null payload, returns false.
            Object value = task.payload.get("isFacebook");
            boolean isFacebook = false;
            if (value != null) {
                try {
                    // parseBoolean accepts only "true" ignoring case, so any other value means the
                    // flag is off.
                    isFacebook = Boolean.parseBoolean(value.toString());
                }catch (Exception ex) {
                    isFacebook = false;
                    EdoLog.e(TAG, "Birthday task: isFacebook="+value);
                }
            }
            if (isFacebook) {

                UserManager userManager = UserManager.getInstance();
                // Flagged tasks need connection 2; without it the result stays false.
                if (userManager.isConnected(2)) {
                    HashMap<String, Object> settings = userManager.getDoSettings(100, null);
                    // A missing setting key defaults to showing the task, while a present key that
                    // is null or not "true" hides it.
                    if (settings != null && settings.containsKey("_discoverFromFacebook")) {
                        ret = settings.get("_discoverFromFacebook") != null && Boolean.parseBoolean(settings.get("_discoverFromFacebook").toString());
                    }
                    else {
                        ret = true;
                    }
                }
            }
            else {
                UserManager userManager = UserManager.getInstance();
                HashMap<String, Object> settings = userManager.getDoSettings(100, null);
                if (settings != null && settings.containsKey("_discoverFromContacts")) {
                    ret = settings.get("_discoverFromContacts") != null && Boolean.parseBoolean(settings.get("_discoverFromContacts").toString());
                }
                else {
                    ret = true;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Reads autoLogEmails from the settings for 0x1570. Null settings or a non-Boolean value throw
     * and end as false, and a missing key also returns false.
     */
    public static boolean autoLogEmailToSalesforce() {
        boolean ret = false;
        try {
            HashMap<String, Object> settings = UserManager.getInstance().getDoSettings(0x1570, null);
            Object autoLogObj = settings.get("autoLogEmails");
            if (autoLogObj != null) {
                ret = (Boolean)autoLogObj;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
