/*
 * Keeps a persisted queue of timed actions, either a notification or an SMS, and keeps at most one
 * alarm armed for it. Every alarm uses the same broadcast PendingIntent (request code 0 targeting
 * ScheduledReceiver), so setting one replaces the previous one. Entries move from STATUS_SCHEDUE
 * to STATUS_SCHEDUING when armed, then to STATUS_DONE or STATUS_CANCEL. When the alarm fires,
 * ScheduledReceiver calls execute(), which runs the entry and calls scheduleNext() to arm whatever
 * EdoScheduleDAL.pop() returns next.
 */
package com.sytevia.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.sytevia.dal.EdoScheduleDAL;
import com.sytevia.notification.EdoNotification;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class EdoScheduledHelper {
    final static String TAG = EdoScheduledHelper.class.getSimpleName();

    /**
     * Upserts by taskId. If the entry returned by current() fires later than the new one, it is
     * demoted to STATUS_SCHEDUE so it can be armed again later, and scheduleNext() then arms the
     * popped entry.
     */
    public static void schedule(Context ctx, EdoScheduledEntity scheduledEntity) {
        if (EdoScheduleDAL.query(scheduledEntity.taskId) == null) {
            EdoScheduleDAL.insert(scheduledEntity);
        } else {
            EdoScheduleDAL.update(scheduledEntity);
        }
        EdoScheduledEntity current = EdoScheduleDAL.current();
        if (current != null && current.time > scheduledEntity.time) {
            current.status = EdoScheduledEntity.STATUS_SCHEDUE;
            EdoScheduleDAL.update(current);
        }
        scheduleNext(ctx);
    }

    /**
     * Converts a task into a type 1 (notification) entry keyed by the task id.
     */
    public static void schedule(Context ctx, Task task) {
        EdoScheduledEntity scheduledEntity = new EdoScheduledEntity();
        scheduledEntity.taskId = task.getTaskId();

        String subTitle = task.notifySubTitle();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", 1);
        params.put("title", task.title);
        params.put("subTitle", subTitle);
        // Stored as a string; execute() parses it back with Integer.parseInt.
        params.put("taskType", String.valueOf(task.taskType));
        scheduledEntity.params = EdoUtilities.objToJsonString(params);
        // dueDate is in seconds and reminder is in minutes, and the result is in milliseconds. For
        // example, dueDate 1000000 with reminder 15 gives (1000000 - 900) * 1000 = 999100000. A
        // time already in the past is raised to now, so the alarm fires right away.
        scheduledEntity.time = Math.max((task.dueDate - task.reminder
                * 60) * 1000L, System.currentTimeMillis());
        schedule(ctx, scheduledEntity);
    }

    public static void remove(Context ctx, String id) {
        EdoScheduledEntity scheduledEntity = EdoScheduleDAL.query(id);
        if (scheduledEntity != null) {
            // An armed entry is canceled and the next one is armed, which replaces the shared
            // alarm. A waiting entry only needs its status changed.
            if (scheduledEntity.status == EdoScheduledEntity.STATUS_SCHEDUING) {
                scheduledEntity.status = EdoScheduledEntity.STATUS_CANCEL;
                EdoScheduleDAL.update(scheduledEntity);
                scheduleNext(ctx);
            } else if (scheduledEntity.status == EdoScheduledEntity.STATUS_SCHEDUE) {
                scheduledEntity.status = EdoScheduledEntity.STATUS_CANCEL;
                EdoScheduleDAL.update(scheduledEntity);
            }
        }
    }

    /**
     * Runs only entries in STATUS_SCHEDUING. Other statuses are reported as errors, and a missing
     * id does nothing, but both still move on to scheduleNext().
     */
    public static void execute(Context ctx, String id) {
        try {
            EdoScheduledEntity activeEntity = EdoScheduleDAL.query(id);
            if (activeEntity != null) {
                if (activeEntity.status == EdoScheduledEntity.STATUS_SCHEDUING) {
                    JSONObject jParams = new JSONObject(activeEntity.params);
                    int type = jParams.optInt("type");
                    switch (type) {
                        case 1:
                            String title = jParams.optString("title");
                            String subTitle = jParams.optString("subTitle");
                            // Despite its name, this holds the parsed taskType and stays -1 if
                            // parsing fails. Only the value 2012 goes through the RecipeManager
                            // active check.
                            int taskId = -1;
                            try {
                                taskId = Integer.parseInt(jParams.optString("taskType"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            boolean isActive = true;
                            if (taskId == 2012) {
                                RecipeManager rm = RecipeManager.getInstance();
                                rm.updateActiveState(taskId);
                                isActive = rm.isActive(taskId);
                            }
                            if (isActive) {
                                EdoNotification.notify(ctx, title, subTitle, id, taskId,
                                        1);
                            } else {
                                EdoLog.i(TAG, "Ignore Notification: " + title + " " + subTitle);
                            }
                            break;
                        case 2:
                            try {
                                SmsManager smsManager = SmsManager.getDefault();
                                String to = jParams.optString("smsTo");
                                // Splits recipients on commas, semicolons or whitespace. "a, b"
                                // gives "a", "" and "b", and the empty token is skipped below.
                                String[] ary = to.split("[,;\\s]");
                                for (String target : ary) {
                                    if (target.length() == 0) {
                                        continue;
                                    }
                                    // divideMessage splits long text into SMS-sized parts, and
                                    // each part is sent to the recipient as a separate message.
                                    ArrayList<String> messages = smsManager.divideMessage(jParams
                                            .optString("smsText"));
                                    Iterator<String> itText = messages.iterator();
                                    while (itText.hasNext()) {
                                        smsManager.sendTextMessage(target, null, itText.next(),
                                                null,
                                                null);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                    // Marked done even if sending failed, because the SMS errors are caught above.
                    activeEntity.status = EdoScheduledEntity.STATUS_DONE;
                    EdoScheduleDAL.update(activeEntity);
                } else {
                    EdoReporting.logError(TAG, "scheduled task status error");
                }
            }
            EdoLog.i(TAG, "next scheduled");
            scheduleNext(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init(Context ctx) {
        scheduleNext(ctx);
    }

    /**
     * Cancels the shared alarm, then deletes all entries and returns the count from the DAL. The
     * PendingIntent matches the armed one because extras are ignored when alarms are matched.
     */
    public static int deleteAll(Context ctx) {
        Intent intent = new Intent(ctx, ScheduledReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(ctx,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        return EdoScheduleDAL.deleteAll();
    }

    private static void scheduleNext(Context context) {
        EdoScheduledEntity scheduledEntity = EdoScheduleDAL.pop();
        if (scheduledEntity != null) {
            EdoLog.i(TAG, "do schedule task");
            // Only a waiting entry is armed; if pop() returns an entry in any other status, no
            // alarm is set.
            if (scheduledEntity.status == EdoScheduledEntity.STATUS_SCHEDUE) {
                // schedule
                Intent intent = new Intent(context, ScheduledReceiver.class);
                // ScheduledReceiver reads this extra to know which entry to execute.
                intent.putExtra("taskId", scheduledEntity.taskId);
                PendingIntent sender = PendingIntent.getBroadcast(context,
                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC_WAKEUP, scheduledEntity.time, sender);

                scheduledEntity.status = EdoScheduledEntity.STATUS_SCHEDUING;
                EdoScheduleDAL.update(scheduledEntity);
            }
        } else {
            EdoLog.i(TAG, "has no schedule task");
        }
    }

}
