/*
 * Builds and maintains special tasks that are not parsed from server data: announcement cards,
 * nudging cards, and the checks that decide whether a card is shown. setAnnouncementTask looks up
 * the stored announcement of a given kind and then reopens it, discards it, or creates it through
 * createAnnouncementTask and buildAnnouncementPayload. shouldDisplay reads a task's payload
 * conditions and compares version strings numerically with compareVersions and versionPart. The
 * remaining helpers check a one-time promotion preference and assemble a fixed list of nudging
 * tasks.
 */
package com.sytevia.task;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TaskUtils {

    /**
     * With isSetup true, an existing announcement that is neither proposed nor open is reopened,
     * and a missing one is created and stored. An announcement that is already open or proposed is
     * left alone. With isSetup false, an existing announcement that is not already expired is
     * discarded and its state saved.
     */
    public static void setAnnouncementTask(final int type, boolean isSetup) {
        EdoSmartTaskDAL dao = EdoSmartTaskDAL.getInstance();
        Task task = dao.getAnnouncementTask(type);
        if (isSetup) {
            if (task != null) {
                if (task.state != Task.TaskProposedState && task.state != Task.TaskOpenState) {
                    task.state = Task.TaskOpenState;
                    task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis();
                    dao.updateTaskState(task);
                }
            }
            else {
                // Announcement haven't been generated
                task = createAnnouncementTask(type);
                if (task != null) {
                    dao.storeSmartTask(task);
                }
            }
        }
        else if (task != null && task.state != Task.TaskExpiredState){
            task.discard();
            dao.updateTaskState(task);
        }
    }

    /**
     * Fills a fresh announcement task. The title is the recipe's first title, or an empty string
     * when the recipe has none, and the type argument goes into inputStream.
     */
    private static Task createAnnouncementTask(final int type) {
        HashMap<String, Object> payload = buildAnnouncementPayload(type);


        Task task = new Task(UUID.randomUUID().toString());
        task.discover(2082);
        task.group = 2;

        task.recurringCompletionCounter = 0; // reset counter

        Recipe feature = task.recipe();
        if (feature != null) {
            task.title = (feature.titles != null && feature.titles.size() > 0)? feature.titles.get(0) : "";
            task.subTitle = feature.subTitle;
        }

        task.onSmartList = false;
        task.inputStream = type;
        task.reminder = -1;
        task.taskAction = 0;
        task.deviceId = "";
        task.deviceSensitive = true;
        task.expiryDate = 32503680000L;
        task.payload = payload;

        return task;
    }

    /**
     * Types 1 to 4 each get an id, a message and action names; any other type yields an empty
     * payload.
     */
    private static HashMap<String, Object> buildAnnouncementPayload(final int type) {
        HashMap<String, Object> payload = new HashMap<String, Object>();
        switch (type) {
            case 1:
                payload.put("announcementId", "guestAccount");
                payload.put("message", "You are exploring as a guest. Create an account?");

                payload.put("actionButton", "createAccountBtn");
                payload.put("actionFunction", "JSCreateAccount");
                payload.put("globalFunction", "JSCreateAccount");
                break;
            case 2:
                payload.put("announcementId", "serverErr");
                payload.put("message", "Error loading data. Tap to refresh.");

                payload.put("actionButton", "refreshButton");
                payload.put("actionFunction", "JSReloadData");
                payload.put("globalFunction", "JSReloadData");
                break;
            case 3:
                payload.put("announcementId", "networkErr");
                payload.put("message", "Network error: Please check your internet connection and tap to refresh.");

                payload.put("actionButton", "refreshButton");
                payload.put("actionFunction", "JSReloadData");
                payload.put("globalFunction", "JSReloadData");
                break;

            case 4:
                //dismissAfterTapButton
                payload.put("announcementId", "evernotePromoMay2014");
                payload.put("message", "Use Evernote Premium?<br>Get Tasklane Premium free!");

                payload.put("actionButton", "evernoteBtn");
                payload.put("actionFunction", "JSEverNotePromo");
                payload.put("globalFunction", "JSEverNotePromo");
                payload.put("dismissAfterTapButton", "true");
                break;
            default:
                break;
        }
        return payload;
    }
    /**
     * The check runs only while the promotion preference is empty. It needs a logged-in,
     * non-temporary user, a non-empty config entry and an installed package with the matching
     * name. A true result writes "false" to the preference, so later calls skip the check and
     * return false.
     */
    public static boolean showEvernote() {
        boolean  promo = false;
        // Evernote promotion
        String evernote = EdoUtilities.getPref("evernote_promotion");
        if (TextUtils.isEmpty(evernote)) {
            UserManager userManager = UserManager.getInstance();
            promo = userManager.isLogined() && !userManager.isTemporaryAccount();
            if (promo) {
                String evernotePromo = EdoConfig.getInstance().getConfigString("EvernotePromo2014May");

                if (!TextUtils.isEmpty(evernotePromo)) {
                    promo = true;
                } else {
                    promo = false;
                }
            }

            if (promo) {
                PackageManager packageManager = AQUtility.getContext().getPackageManager();
                // Reset so the result is true only if the package is found.
                promo = false;
                for (Iterator<PackageInfo> iter = packageManager.getInstalledPackages(0).iterator(); iter.hasNext();) {
                    PackageInfo packageInfo = iter.next();
                    if ("com.evernote".equals(packageInfo.packageName)) {
                        promo = true;
                        break;
                    }

                }
            }
        }
        if (promo) {
            EdoUtilities.setPref("evernote_promotion", "false");
        }
        return promo;
    }
    /**
     *
     * @param task Task
     * @return true if task was able to pass through card condition
     */
    public static boolean shouldDisplay(Task task)
    {
        Object conditionsObj = task.payload.get("condition");
        // A payload without a condition map, or whose condition is some other type, always
        // displays.
        if (!(conditionsObj instanceof HashMap)) {
            return true;
        }

        // Each present condition must pass and absent conditions are skipped; the first failure
        // returns false right away.
        boolean ret = true;
        HashMap<String, Object> conditionMap = (HashMap<String, Object>)conditionsObj;
        Object conditionObj = conditionMap.get("os");

        if (conditionObj != null && conditionObj instanceof HashMap){
            conditionObj = ((HashMap<String, Object>)conditionObj).get("android");
            if (conditionObj != null) {
                // The versions are compared numerically, dot-separated component by component.
                // For example, "4.4" passes a minimum of "4.0".
                ret = compareVersions(EdoUtilities.getOSVersion(), conditionObj.toString()) >= 0;
                if (!ret) {
                    return ret;
                }
            }

        }

        conditionObj = conditionMap.get("appVersion");
        if (conditionObj != null) {
            ret = compareVersions(EdoUtilities.getAppVersionName(), conditionObj.toString()) >= 0;
            if (!ret) {
                return ret;
            }
        }

        conditionObj = conditionMap.get("accessType");
        // Passes when the user's access type is among the listed values.
        if (conditionObj != null && conditionObj instanceof List){
            ret = ((List<Integer>)conditionObj).contains(UserManager.getInstance().getAccessType());
            if (!ret) {
                return ret;
            }
        }

        return ret;
    }

    /**
     * Returns -1, 0 or 1 and treats missing parts as zero. So "5.1" equals "5.1.0", and "10.0"
     * ranks above "9.9" even though it sorts lower as text.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); ++i) {
            long va = versionPart(pa, i);
            long vb = versionPart(pb, i);
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Reads the leading digits of one part, so "3beta" gives 3 and an empty or non-numeric part
     * gives 0. Accumulation stops before v * 10 + 9 could pass Long.MAX_VALUE, so very long digit
     * runs are cut off instead of overflowing.
     */
    private static long versionPart(String[] parts, int i) {
        long v = 0;
        if (i < parts.length) {
            String s = parts[i].trim();
            for (int j = 0; j < s.length() && Character.isDigit(s.charAt(j)) && v < Long.MAX_VALUE / 10 - 9; ++j) {
                v = v * 10 + (s.charAt(j) - '0');
            }
        }
        return v;
    }

    /**
     * Builds an open task of the given type with the given text and a due date in seconds. The
     * caller adds the payload and sets inputStream.
     */
    private static Task createNudgingTask(final int taskType, String title, String subTitle, long dueDate) {
        Task task = new Task(UUID.randomUUID().toString());
        task.discover(taskType);
        task.state = Task.TaskOpenState;

        task.title = title;
        task.subTitle = subTitle;

        task.dueDate = dueDate;
        task.group = 2;

        task.recurringCompletionCounter = 0; // reset counter

        task.onSmartList = false;
        task.inputStream = 0;
        task.reminder = -1;
        task.taskAction = 0;
        task.deviceId = "";
        task.deviceSensitive = false;
        task.expiryDate = 32503680000L;

        return task;
    }

    /**
     * 创建公共的挖掘型任务
     */
    public static List<Task> createNudgingTasks() {
        List<Task> tasks = new ArrayList<Task>();

        // Parallel arrays: entry i of each array describes one card, so they must keep the same
        // length.
        String[] flightTitles = new String[]{ "Flight"};
        String[] flightSubTitles = new String[]{
                "Be Notified of Flight Changes When It Matters."};
        String[] flightIcons = new String[] { "flightcard.jpg" };
        String[] flightActions = new String[] {"Connect Your Email"};
        // Due dates are spaced 1000 seconds apart by index from now. With one entry per list, both
        // tasks get the current time.
        long nextExecuteTime = System.currentTimeMillis() / 1000;
        for (int i=0; i<flightTitles.length; ++i) {
            Task task = createNudgingTask(5495, flightTitles[i], flightSubTitles[i], nextExecuteTime + i*1000);

            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("title", flightTitles[i]);
            payload.put("subTitle", flightSubTitles[i]);
            payload.put("iconUrl", flightIcons[i]);
            payload.put("actionBtnTxt", flightActions[i]);
            payload.put("actionFunction", "JSConnectEmail");
            // priority and inputStream both count from 1 within each list.
            payload.put("priority", i+1);
            task.payload = payload;
            task.inputStream = i+1;
            tasks.add(task);
        }

        String[] birthdayTitles = new String[]{ "Birthday" };
        String[] birthdayActions = new String[]{"Connect to Facebook"};

        String[] birthdaySubTitles = new String[]{"Plan Ahead and Never Miss a Day to Remember "};
        String[] birthdayIcons = new String[]{"birthday.jpg"};

        for (int i=0; i<birthdayTitles.length; ++i) {
            Task task = createNudgingTask(5496, birthdayTitles[i], birthdaySubTitles[i], nextExecuteTime + i*1000);

            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("title", birthdayTitles[i]);
            payload.put("subTitle", birthdaySubTitles[i]);
            payload.put("iconUrl", birthdayIcons[i]);
            payload.put("actionBtnTxt", birthdayActions[i]);
            payload.put("actionFunction", "JSConnectFacebook");
            payload.put("priority", i+1);
            task.payload = payload;
            task.inputStream = i+1;
            tasks.add(task);
        }

        return tasks;
    }
}
