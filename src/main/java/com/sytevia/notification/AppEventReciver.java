/*
 * Reacts to app-event broadcasts by reading the "action" extra and opening a screen, but only
 * while one of four listed screens is in the foreground. An account_connection action opens
 * ExpiredAccountListActivity at most once an hour. Every other action opens EmptyActivity with the
 * action passed on. Static helpers decide, from stored preferences, when a rating prompt or the
 * expired-account screen is due.
 */
package com.sytevia.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sytevia.gear.EdoApplication;
import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.EmptyActivity;
import com.sytevia.ui30.ExpiredAccountListActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

public class AppEventReciver extends BroadcastReceiver {
    public static final String ACTION_TYPE = "action";
    public static final String ACTION_FACEBOOK_NOTIFY = "FACEBOOK_NOTIFY";
    public static final String ACTION_RATING = "RATING";
    public static final String ACTION_ACCOUNT_CONNECTION = "account_connection";
    public static final String ACTION_FLASHBACK_CONGRAT = "f_cong";
    public static final String ACTION_BUSINESS_CONGRAT = "b_cong";
    public static final String ACTION_PREMIUM_CONGRAT = "p_cong";
    public static final String ACTION_ACCOUNT_PREMIUM = "premium_for_s5";
    public static final String ACTION_UPGRADE_TOKEN = "upgradeToken";


    static final String TAG = AppEventReciver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getStringExtra(ACTION_TYPE);
        Intent intent1 = null;

        // forgeground() returns a tag or null; null matches no screen, so nothing opens while the
        // app is in the background.
        final boolean isAge14 = isAllowShowNotification(EdoApplication.forgeground());
        if (isAge14) {
            if (AppEventReciver.ACTION_ACCOUNT_CONNECTION.equals(action)) {

                // The hour is counted from the last launch, since the timestamp below is saved
                // only when the screen actually opens.
                boolean show = AppEventReciver.showAccountExpired();
                if (show) {
                    intent1 = new Intent(context, ExpiredAccountListActivity.class);
                    // NEW_TASK is required because a receiver's context is not an Activity.
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent1);
                    EdoUtilities.setPrefLong("lastTimeAccountExpired", System.currentTimeMillis());

                }
            } else {
                // Every other action, including a null one, goes to EmptyActivity, which receives
                // the action unchanged.
                intent1 = new Intent(context, EmptyActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent1.putExtra(ACTION_TYPE, action);
                context.startActivity(intent1);

            }

        }


    }

    public static final boolean showAppRating() {
        boolean show = false;
        try {
            // A missing or non-numeric run_count makes parseInt throw, and the catch then returns
            // false.
            final String countStr = EdoUtilities.getPref("run_count");
            // The key includes the app version, so each new version starts with no recorded rating
            // time.
            String lastTime = EdoUtilities.getPref("last_time_rating" + EdoUtilities.getAppVersion());
            // With no stored time, last is 0 and the ten-day check passes.
            lastTime = TextUtils.isEmpty(lastTime) ? "0" : lastTime;
            final int count = Integer.parseInt(countStr);
            final long last = Long.parseLong(lastTime);
            // Ten days is 864,000,000 ms, which still fits in an int; e.g. count 20 with last 0
            // gives true, count 21 gives false.
            if (count % 10 == 0 && (System.currentTimeMillis() - last) > 1000 * 60 * 60 * 24 * 10) {
                show = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return show;

    }

    public static final boolean showFacebookNotify() {
        return false;
    }

    public static final boolean showAccountExpired() {
        final long last = EdoUtilities.getPrefLong("lastTimeAccountExpired");
        // 3,600,000 ms is one hour; a timestamp saved 30 minutes ago gives false.
        return (System.currentTimeMillis() - last) > 1000 * 60 * 60;
    }

    public static final boolean isAllowShowNotification(final String activity) {
        // Two screens match by their TAG constants and two by literal names; a null activity
        // matches none.
        if (TaskDetailActivity.TAG.equals(activity) || AccountSettingsActivity.TAG.equals(activity) || "SmartTaskActivity".equals(activity) || "TestToolsActivity".equals(activity)) {
            return true;
        }
        return false;
    }

}
