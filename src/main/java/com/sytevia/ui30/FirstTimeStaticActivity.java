/*
 * Runs the first-launch tutorial: a five-page pager over a background image that blends
 * neighbouring tutorial images as the user swipes, and a footer with sign-up and login buttons.
 * Nothing is clickable until the data service arrives through dataCallback, which then attaches
 * the click listeners. The sign-up and login buttons record a pending type and slide the footer
 * out, and onAnimationEnd opens SignupOrLoginActivity with that type. On the last page the action
 * button starts a device-based sign-up behind a cancellable loading dialog, and SignupCallback
 * finishes it by logging the user in and opening SmartTaskActivity.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.EdoAnimateImage;
import com.sytevia.customcontrols.UserGuideFragmentStatic;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;

public class FirstTimeStaticActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener, Runnable {

    /**
     * Static, so it is shared by every instance in the process: only the first focus gain after
     * the process starts plays the scrolling intro, and later focus gains just restore the current
     * page's images.
     */
    static boolean firstFocus = true;
    private String deviceId;
    private String deviceIdMd5;
    private EdoSignupHelper signupHelper;
    private EdoOpHelperCallback signupCallback;

    UserGuideAdapter guideAdapter;
    CirclePageIndicator pageIndicator;
    ViewPager viewPager;
    EdoAnimateImage bgImage;
    View actionButton;
    View footer;
    TextView actionText;
    IEdoDataService dataService;
    Animation slideInAnim;
    Animation slideOutAnim;
    /**
     * Set to 1 for sign up or 2 for login in onClick, read in onAnimationEnd once the footer has
     * slid out, then set back to 0; 0 means nothing is waiting to be opened.
     */
    int pendingLoginType;
    /**
     * Updated by onPageSelected and kept across recreation through onSaveInstanceState, so the
     * pager and background can return to the same page.
     */
    int currentPage;
    /**
     * Set on each accepted click and cleared by run() one second later, so taps during that second
     * are ignored.
     */
    boolean clickLocked;
    private EdoLoadingDialogFragment loadingDialog;

    /**
     * The length sets the adapter's page count and the wrap-around used when pairing each page
     * with the next one's image.
     */
    final int[] tutorialImages = new int[] { R.drawable.tutorial300, R.drawable.tutorial301, R.drawable.tutorial302, R.drawable.tutorial303, R.drawable.tutorial304 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This has to be restored before initViews, because initViews reads currentPage to move
        // the pager back to the saved page.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPage", currentPage);
    }

    private void initViews() {
        EdoReporting.logEvent("I_Intro_View");
        setContentView(R.layout.activity_first_time_static);

        bgImage = (EdoAnimateImage) findViewById(R.id.activity_first_time_image_bg);

        guideAdapter = new UserGuideAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.activity_first_time_pager);
        viewPager.setAdapter(guideAdapter);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.activity_first_time_indicator);
        pageIndicator.setOnPageChangeListener(this);
        pageIndicator.setViewPager(viewPager);

        actionButton = findViewById(R.id.activity_first_time_action_btn);
        actionButton.setVisibility(View.GONE);

        actionText = (TextView) findViewById(R.id.activity_first_time_action_txt);
        actionText.setVisibility(View.GONE);

        footer = findViewById(R.id.activity_first_time_footer);
        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        // Only the slide-out animation has a listener, so onAnimationEnd is called when the footer
        // finishes leaving and not when it slides in.
        slideOutAnim.setAnimationListener(this);

        // The cancel handler only sets the cancelled flag and shows a toast; SignupCallback checks
        // the flag so that a late result is reported as a cancellation instead of logging the user
        // in.
        loadingDialog = EdoDialogHelper.loading(null, new SimpleFragmentDialogCallback() {
            @Override
            public void cancel() {
                cancelled = true;
                EdoDialogHelper.toast(R.string.cancelling);
            }
        });

        // Jumps to the restored page without animation; a saved index outside the five pages is
        // ignored and the pager stays on page 0.
        if (currentPage != 0)
        {
            if (currentPage < tutorialImages.length)
                pageIndicator.setCurrentItem(currentPage, false);
        }

        // The service is delivered asynchronously, and the buttons get their click listeners only
        // in dataCallback, so dataService is set before any click can reach it.
        EdoApplication.getDataService(dataCallback);
    }

    public class UserGuideAdapter extends FragmentStatePagerAdapter {
        public UserGuideAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return UserGuideFragmentStatic.newInstance(position);
        }

        @Override
        public int getCount() {
            return tutorialImages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Title" + position;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged");
        if ( hasFocus ) {
            // Example with currentPage 4: the image pair is index 4 and (4 + 1) % 5 = 0, so the
            // last page blends toward the first image.
            if ( firstFocus ) {
                firstFocus = false;
                bgImage.scrollPage(tutorialImages[0]);
            } else {
                bgImage.setCurrentImage(tutorialImages[currentPage], tutorialImages[(currentPage + 1) % tutorialImages.length]);
            }
            // The footer slides in again on every focus gain, including after returning from
            // SignupOrLoginActivity, where it had been hidden once the slide-out ended.
            footer.startAnimation(slideInAnim);
            footer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EdoAppHelper.exit(this, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called many times during a swipe; the image pair follows the left-hand page, and the
        // offset from 0 to 1 tells the background how far to blend toward the next image.
        bgImage.setCurrentImage(tutorialImages[position], tutorialImages[(position + 1) % tutorialImages.length]);
        bgImage.onPageScrolled(position, positionOffset);
    }

    @Override
    public void onPageSelected(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public void run() {
        clickLocked = false;
    }

    @Override
    public void onClick(View v) {
        // Example: a tap at t=0 is handled and a second tap at t=0.4s is dropped; the lock clears
        // when run() executes one second after the first tap.
        if (!clickLocked) {
            clickLocked = true;
            AQUtility.postDelayed(this, 1000);

            int vid = v.getId();
            switch (vid) {

                case R.id.activity_first_time_action_btn:
                    // This is a two-step button: from any earlier page it jumps straight to the
                    // last page and shows that page paired with the first image, and only a press
                    // while already on the last page starts sign-up.
                    if (currentPage != tutorialImages.length - 1) {
                        pageIndicator.setCurrentItem(tutorialImages.length - 1, false);
                        bgImage.setCurrentImage(tutorialImages[tutorialImages.length - 1], tutorialImages[0]);
                        bgImage.invalidate();

                    } else {
                        startSignUp();
                    }
                    break;
                case R.id.activity_first_time_sign_up_btn:
                    pendingLoginType = 1;
                    // The activity switch is deferred to onAnimationEnd so the footer finishes
                    // sliding out before the new screen opens.
                    footer.startAnimation(slideOutAnim);
                    break;
                case R.id.activity_first_time_login_btn:
                    pendingLoginType = 2;
                    footer.startAnimation(slideOutAnim);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A zero type means the slide-out was not started by the sign-up or login buttons, so
        // nothing is launched.
        if (pendingLoginType > 0) {
            footer.setVisibility(View.GONE);

            // launch screen
            Intent intent = new Intent(this, SignupOrLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("type", pendingLoginType);
            startActivity(intent);
        }

        // clear the state
        pendingLoginType = 0;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    private void startSignUp() {
        // Signs up using the device identifier and its MD5 hash; the result arrives later in
        // SignupCallback.
        deviceId = EdoUtilities.getDeviceId();
        deviceIdMd5 = EdoUtilities.Md5(deviceId);
        signupCallback = new SignupCallback();
        signupHelper = new EdoSignupHelper(0);
        signupHelper.signUp(deviceId, deviceIdMd5, null, signupCallback, true);
        // The flag is cleared on every attempt so that a cancellation from an earlier attempt does
        // not affect this one.
        cancelled = false;
        loadingDialog.show(getSupportFragmentManager(), "loading");
    }

    class SignupCallback implements EdoOpHelperCallback {

        @Override
        public void callback(int requestCode, int result, String resultObject, HashMap<String, Object> extras) {
            // The dialog is dismissed before any branch runs, so success, failure and cancellation
            // all close it.
            loadingDialog.dismiss();
            if (cancelled)
            {
                EdoDialogHelper.toast(R.string.auth_usercancelled);
            }
            else
            {
                if (result == 0) {
                    String messageBody = resultObject.toString();
                    // A userName returned by the server takes the place of the device identifier
                    // as the name passed to newUserLogedin.
                    if ( extras != null && extras.containsKey("userName") ) {
                        deviceId = extras.get("userName").toString();
                    }
                    dataService.newUserLogedin(deviceId, messageBody, true, extras);

                    // open main view
                    Intent intent = new Intent(FirstTimeStaticActivity.this, SmartTaskActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // A result of -2 is treated as a cancellation and shows a toast; any other
                    // non-zero result shows an alert using the server's errorMessage if there is
                    // one, and otherwise the generic message for that result code.
                    if (result == -2) {
                        EdoReporting.logEvent("I_Login_2_Cancel");
                        EdoDialogHelper.toastForAuth(result);
                    } else {
                        EdoReporting.logEvent("I_Login_2_Error");
                        String errMsg = null;
                        if (extras != null && extras.containsKey("errorMessage"))
                            errMsg = extras.get("errorMessage").toString();
                        if (errMsg != null)
                            EdoDialogHelper.alert(FirstTimeStaticActivity.this, errMsg);
                        else
                            EdoDialogHelper.alertForAuth(FirstTimeStaticActivity.this, result);
                    }
                }
            }
        }

    }

    /**
     * Stores the service and only then attaches the click listeners for the action, sign-up and
     * login buttons, so that every click path can use dataService.
     */
    IEdoDataCallback dataCallback = new IEdoDataCallback() {

        @Override
        public void callback(int action, Object result) {
            dataService = (IEdoDataService) result;
            actionButton.setOnClickListener(FirstTimeStaticActivity.this);
            findViewById(R.id.activity_first_time_sign_up_btn).setOnClickListener(FirstTimeStaticActivity.this);
            findViewById(R.id.activity_first_time_login_btn).setOnClickListener(FirstTimeStaticActivity.this);
        }
    };

    private boolean cancelled = false;
}
