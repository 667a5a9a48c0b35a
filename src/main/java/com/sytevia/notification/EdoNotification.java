/*
 * Posts task notifications to the system and forwards them to EdoNotificationB. Both notify
 * methods rotate NOTIFICATION_ID through 0–4, so each new notification replaces the one posted
 * five calls earlier, and the same id serves as the PendingIntent request code. The six-argument
 * form picks the target screen from the task type. The seven-argument form opens dUrl, or falls
 * back to the six-argument form when dUrl is empty. Sound and vibration follow the "ring"
 * preference. setEnable(false) stops all posting, but cancel still works.
 */
package com.sytevia.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.sytevia.gear.R;
import com.sytevia.serviceb.EdoNotificationB;
import com.sytevia.ui30.FacebookBirthdayActivity;
import com.sytevia.ui30.PhotoListActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

public class EdoNotification {
    static final String TAG = EdoNotification.class.getSimpleName();
    /**
     * Holds the last id used, always in 0–4.
     */
    public static int NOTIFICATION_ID = 0;
    /**
     * While false, both notify methods return without posting or forwarding.
     */
    private static boolean enabled = true;

    public static void setEnable(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void notify(final Context ctx, final String title,
                              final String message, final String taskId, final int taskType, final int directCall) {
        if (enabled) {
            // Starting from 0, calls use ids 1, 2, 3, 4, 0, then 1 again, so the sixth
            // notification replaces the first.
            NOTIFICATION_ID = (NOTIFICATION_ID + 1) % 5;
            final NotificationManager nm = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // An empty taskId also goes to SmartTaskActivity, whatever its type.
            Intent i = null;
            // these task types open the smart list instead of a detail screen
            if (TextUtils.isEmpty(taskId)
                    || 500 == taskType ||
                    taskType == 2015 ||
                    taskType == 5470 ||
                    taskType == 5471 ||
                    taskType == 5473 ||
                    taskType == 5474 ||
                    taskType == 5475 ||
                    taskType == 5476 ||
                    taskType == 5483 ||
                    taskType == 5498 ||
                    taskType == 5477 ||
                    taskType == 5478 ||
                    taskType == 5484 ||
                    taskType == 5497 ||
                    taskType == 5481 ||
                    taskType == 5482 ||
                    taskType == 5486 ||
                    taskType == 5499
                    ) {

                i = new Intent(ctx, SmartTaskActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                // Types 100 and 2071 get their own screens; any other type opens
                // TaskDetailActivity, and all three receive the same extras.
                if (taskType == 100) {
                    i = new Intent(ctx, FacebookBirthdayActivity.class);

                } else if (taskType == 2071) {
                    i = new Intent(ctx, PhotoListActivity.class);
                } else {
                    i = new Intent(ctx, TaskDetailActivity.class);
                }
                i.putExtra("backToSmartList", true);
                i.putExtra("TASK_ID", taskId);
                // TASK_TYPE is put as an int, while GCMIntentService hands taskType on as a
                // string.
                i.putExtra("TASK_TYPE", taskType);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }

            // FLAG_UPDATE_CURRENT replaces the extras of an equal intent with the same request
            // code; distinct ids keep up to five separate pending intents alive.
            PendingIntent pi = PendingIntent.getActivity(ctx, NOTIFICATION_ID,
                    i, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = null;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            builder.setSmallIcon(R.drawable.icon).setTicker(title)
                    .setAutoCancel(true).setContentTitle(title)
                    .setContentText(message).setContentIntent(pi);
            notification = builder.build();

            // Lights are always on; number shows the rotating id, not a count of notifications.
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.number = NOTIFICATION_ID;

            String ringURL = EdoUtilities.getPref("ring");
            // An empty preference gives the default sound and vibration; the literal "null" gives
            // lights only; anything else vibrates and plays that URI.
            if (TextUtils.isEmpty(ringURL)) {
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else if (!"null".equals(ringURL)) {
                try {
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    notification.sound = Uri.parse(ringURL);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            nm.notify(NOTIFICATION_ID, notification);
            if (title != null) {
                // Forwarded whenever a title exists, with the icon_b drawable.
                EdoNotificationB.notify(ctx, title, message, taskId, taskType, R.drawable.icon_b, directCall);
            }
        }
    }

    public static void notify(final Context ctx, final String title,
                              final String message, final String taskId, final int taskType, final int directCall, final String dUrl) {
        if (enabled) {
            // Delegating here still advances the id only once, since the other method does its own
            // rotation.
            if (TextUtils.isEmpty(dUrl)) {
                notify(ctx, title, message, taskId, taskType, directCall);
            } else {
                NOTIFICATION_ID = (NOTIFICATION_ID + 1) % 5;
                final NotificationManager nm = (NotificationManager) ctx
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent i = null;

                // ACTION_VIEW lets the system choose an app for dUrl; no task extras are attached.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(dUrl));


                PendingIntent pi = PendingIntent.getActivity(ctx, NOTIFICATION_ID,
                        i, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = null;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                builder.setSmallIcon(R.drawable.icon).setTicker(title)
                        .setAutoCancel(true).setContentTitle(title)
                        .setContentText(message).setContentIntent(pi);
                notification = builder.build();

                notification.defaults = Notification.DEFAULT_LIGHTS;
                notification.number = NOTIFICATION_ID;

                String ringURL = EdoUtilities.getPref("ring");
                if (TextUtils.isEmpty(ringURL)) {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                } else if (!"null".equals(ringURL)) {
                    try {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.sound = Uri.parse(ringURL);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                nm.notify(NOTIFICATION_ID, notification);
                // Unlike the other notify, this also skips forwarding when the title equals the
                // default title set by GCMIntentService, ignoring case.
                if (title != null && !title.equalsIgnoreCase("TaskPal")) {
                    Log.v(TAG, "Forwarding notification to Device B:" + title + " fortaskId:" + taskId);
                    EdoNotificationB
                            .notify(ctx, title, message, taskId, taskType, R.drawable.icon_b, directCall);
                }
            }
        }
    }

    public static void cancel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification the app has posted, regardless of enabled; NOTIFICATION_ID is
        // not reset.
        nm.cancelAll();
    }
}
