/*
 * Turns a broadcast into a request to EdoDataService. A "type" extra equal to "discover" starts a
 * discovery run, and any other value, including a missing extra, starts a reload.
 */
package com.sytevia.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sytevia.services.EdoDataService;
import com.sytevia.utils.EdoLog;

public class ScheduledDiscoverReceiver extends BroadcastReceiver {

    public static final String TAG = "ScheduledReceiver";
    public static final String SCHEDULE_TYPE = "type";

    public static final String SCHEDULE_DISCOVER = "discover";

    public ScheduledDiscoverReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String ScheduleType = intent.getStringExtra(SCHEDULE_TYPE);
        EdoLog.i(TAG, "ScheduleType = " + ScheduleType);
        // Constant-first equals, so a null extra falls through to the reload branch without
        // throwing.
        if (SCHEDULE_DISCOVER.equals(ScheduleType)) {
            EdoLog.i(TAG, "start loal discover");
            Intent discoverIntent = new Intent(context, EdoDataService.class);
            discoverIntent.putExtra("MESSAGE_TYPE", "MSG_TYPE_DISCOVER");
            context.startService(discoverIntent);
        } else {
            EdoLog.i(TAG, "start refresh task");
            Intent refreshIntent = new Intent(context, EdoDataService.class);
            refreshIntent.putExtra("MESSAGE_TYPE", "MSG_TYPE_RELOAD");
            context.startService(refreshIntent);
        }
    }
}
