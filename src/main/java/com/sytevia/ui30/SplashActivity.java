/*
 * Splash screen that decides which screen the app opens next. Each intent goes through
 * handleIntent in onStart, or in onResume when it came through onNewIntent while the activity was
 * still started. A shutdown extra plays an exit animation and then shuts the application down. Any
 * other intent starts a LaunchTask, which updates web resources and waits for
 * EdoApplication.STARTED on a plain thread, padding ordinary launches to at least one second. It
 * then posts back through AQUtility to route to re-login, a forwarded intent, the card list, or
 * the first-time and login screens, or to show a congrats panel for one device model.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.notification.EdoNotification;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebdoEngine;

public class SplashActivity extends Activity implements View.OnClickListener {
    static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Set by the congrats button; onStop then hides the congrats container so it is gone if the
     * user comes back to this screen.
     */
    boolean congratsShown;

    public static final String ROUTE = "route";
    public static final String RE_LOGIN = "re_login";
    public static final String ORIGININTENT = "originIntent";
    public static final String SHUTDOWN = "shutdown";

    /**
     * Holds an intent from onNewIntent until onStart or onResume handles it. It is cleared after
     * each handling so the same intent is never processed twice.
     */
    Intent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On a first start this falls back to the launching intent; after onNewIntent while
        // stopped, the newer intent is used instead.
        if (pendingIntent == null){
            pendingIntent = getIntent();
        }
        handleIntent(pendingIntent);
        pendingIntent = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingIntent != null){
            handleIntent(pendingIntent);
            pendingIntent = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EdoLog.i(TAG, "onNewIntent");
        pendingIntent = intent;
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (congratsShown) {
            congratsShown = false;
            View view = findViewById(R.id.activity_splash_congrates_container);
            if (view != null){
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the splash and shuts the whole application down, not just this screen.
        finish();
        EdoApplication.shutdown();
    }

    void handleIntent(Intent intent) {
        int flag = intent.getFlags();
        EdoLog.i(TAG, String.format("Flag:%s", Integer.toHexString(flag)));

        Bundle extras = intent.getExtras();

        boolean doExit = false;

        // Only a non-empty extras bundle can ask for shutdown. With null extras, LaunchTask treats
        // the start as an ordinary launch with the minimum delay.
        if (extras != null && extras.size() > 0) {
            EdoLog.i(TAG, extras.toString());
            doExit = extras.getBoolean(SHUTDOWN, false);
        }

        if (doExit) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.tv_off);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    finish();
                    EdoApplication.shutdown();
                }
            });
            // finish and shutdown wait for onAnimationEnd so the exit animation is seen in full.
            findViewById(R.id.activity_splash_img).startAnimation(animation);
        } else {
            (new LaunchTask(this, extras)).execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Opens FirstTimeStaticActivity with no transition and records the preference, so the
        // panel is not shown again.
        if (v.getId() == R.id.activity_splash_congrats_got_it_btn) {
            congratsShown = true;
            EdoUtilities.setPref("newUserGuideCongrats", "false");
            Intent intent = new Intent(SplashActivity.this, FirstTimeStaticActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    static class LaunchTask {
        SplashActivity activity;
        Bundle extras;
        String action;
        boolean showMinimumDelay;

        public LaunchTask(SplashActivity activity, Bundle extras) {
            EdoLog.d(TAG, "MyAsyncTask creating");
            this.activity = activity;
            this.extras = extras;

            // No extras, or extras with neither flag set, count as a normal launch with the
            // one-second minimum. When both flags are set, re_login wins over route.
            if (extras == null) {
                showMinimumDelay = true;
            } else {
                EdoLog.d(TAG, extras.toString());
                if (extras.getBoolean(RE_LOGIN, false)) {
                    showMinimumDelay = false;
                    action = RE_LOGIN;
                } else if (extras.getBoolean(ROUTE, false)) {
                    showMinimumDelay = false;
                    action = ROUTE;
                } else {
                    EdoLog.w(TAG, "unknow key");
                    showMinimumDelay = true;
                }
            }
        }

        /**
         * Runs backgroundTask on a new thread; navigation happens in postTask, which
         * backgroundTask posts with AQUtility.post.
         */
        public void execute(){
            (new Thread(backgroundTask)).start();
        }

        Runnable backgroundTask = new Runnable() {
            @Override
            public void run() {
                EdoLog.d(TAG, "doInBackground");
                try {
                    long t1 = System.nanoTime();
                    EdoWebdoEngine.updateResource(activity.getApplicationContext());
                    // Polls every 50 ms with no timeout until the application reports it has
                    // started.
                    while (!EdoApplication.STARTED) {
                        Thread.sleep(50);
                    }
                    long t2 = System.nanoTime();
                    // Converts nanoseconds to milliseconds. Example: 350 ms of work leaves a 650
                    // ms sleep on the minimum-delay path, while 1200 ms needs no extra wait.
                    long timeCost = (t2 - t1) / 1000000;

                    if (showMinimumDelay) {
                        long minimumTime = 1000;
                        long delta = minimumTime - timeCost;
                        if (delta > 0) {
                            EdoLog.i(TAG, "wait time:" + delta + " ms");
                            Thread.sleep(delta);
                        }
                    } else {
                        EdoLog.i(TAG, "time cost:" + timeCost);
                    }

                } catch (Exception e) {
                    // An interrupted sleep or a resource failure is only printed; postTask is
                    // still posted, so routing continues.
                    e.printStackTrace();
                }
                AQUtility.post(postTask);
            }
        };

        Runnable postTask = new Runnable() {
            @Override
            public void run() {
                EdoLog.d(TAG, "onPostExecute");
                // Re-login navigates here only when the user is logged out; a logged-in user falls
                // through to the normal routing below.
                if (RE_LOGIN.equals(action)) {
                    if (!EdoUtilities.isLogined()) {
                        String loginType = EdoUtilities.getAcctBackupPref("loginType");
                        // A missing loginType or the value 0 goes to the first-time screen; any
                        // other value opens the login screen with that type attached.
                        if (loginType == null || "0".equals(loginType)) {
                            Intent intent = new Intent(activity, FirstTimeStaticActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("loginType", loginType);
                            activity.startActivity(intent);
                        }
                        return;
                    }
                } else if (ROUTE.equals(action)) {
                    try {
                        // The original intent is forwarded with CLEAR_TOP added. If it is missing
                        // or not an Intent, the exception is printed and normal routing continues
                        // below.
                        Intent intent = (Intent) extras.getParcelable(ORIGININTENT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // init web engines
                EdoWebdoEngine.getWebView(2);
                // These engines are requested on the main thread before any target screen starts;
                // SmartTaskActivity asks for engine 2 again in setupViews.
                EdoWebdoEngine.getWebView(1);
                EdoWebdoEngine.getWebView(3);

                if (EdoUtilities.isLogined()) {
                    // A showForceEmailConn preference of 1 sends a logged-in user to
                    // ForceEmailConnActivity and disables notifications; any other value opens the
                    // card list.
                    if (EdoUtilities.getPrefInt("showForceEmailConn") == 1) {
                        Intent intent = new Intent(activity, ForceEmailConnActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        EdoNotification.setEnable(false);
                    } else {
                        Intent intent = new Intent(activity, SmartTaskActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                } else {
                    // For one Build.MODEL value, and only while newUserGuideCongrats is empty, the
                    // congrats panel is inflated into this splash instead of navigating. Its
                    // button writes false to that preference, so it does not appear again.
                    if ("SM-N910V".equalsIgnoreCase(Build.MODEL) &&
                            TextUtils.isEmpty(EdoUtilities.getPref("newUserGuideCongrats"))) {
                        ViewStub stub = (ViewStub) activity.findViewById(R.id.activity_splash_congrates_stub);
                        // An inflated ViewStub removes itself from the view hierarchy, so on a
                        // later pass findViewById returns null and the panel is not inflated
                        // twice.
                        if (stub != null) {
                            stub.setLayoutResource(R.layout.activity_splash_congrats);
                            stub.inflate();
                            activity.findViewById(R.id.activity_splash_congrats_got_it_btn).setOnClickListener(activity);
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
                            activity.findViewById(R.id.activity_splash_congrates_container).startAnimation(animation);
                        }

                    } else {
                        String loginType = EdoUtilities.getAcctBackupPref("loginType");
                        if (loginType == null || "0".equals(loginType)) {
                            Intent intent = new Intent(activity, FirstTimeStaticActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("loginType", loginType);
                            activity.startActivity(intent);
                        }
                    }

                }
            }
        };
    }
}
