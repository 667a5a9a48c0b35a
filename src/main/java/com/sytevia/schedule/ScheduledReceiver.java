/*
 * Alarm target for the schedule queue: it passes the "taskId" extra set when the alarm was armed
 * to EdoScheduledHelper.execute.
 */
package com.sytevia.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytevia.utils.EdoLog;

public class ScheduledReceiver extends BroadcastReceiver {

    public static final String TAG = "ScheduledReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null id is passed through, and execute() then only arms the next entry.
        String taskId = intent.getStringExtra("taskId");
        EdoLog.i(TAG, "TASK_ID:" + taskId);
        EdoScheduledHelper.execute(context, taskId);
    }
}
