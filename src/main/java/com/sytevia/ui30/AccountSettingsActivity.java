/*
 * Shows the account screen: sign-up and login entries, links to profile, settings, history and web
 * pages, and a panel that changes with the user's access type. onCreate wires the fixed buttons,
 * hides the tier-specific views and requests the data service. callback stores the service,
 * subscribes to changes with mask 32 and does the first refresh. After that, refreshAccountInfo
 * runs again on each later resume and on change events with bit 32 set, and onDestroy unsubscribes
 * with the same mask. Clicks pass through a one-second lock that run() releases.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.test.TestToolsActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AccountSettingsActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback,Runnable {

    public final static String TAG = AccountSettingsActivity.class.getSimpleName();

    /**
     * Null until callback runs. refreshAccountInfo reads it without a check, so each caller
     * reaches it only after this is set.
     */
    IEdoDataService dataService;

    /**
     * Set by each accepted click and cleared by run() one second later; while it is set, clicks
     * are dropped.
     */
    boolean clickLocked;

    //0 for free user, 1 for premium user, 2 for business user
    int accessType;

    View accountTypeContainer;
    TextView accountTypeText;
    ImageView accountTypeImage;

    View freeAccountContainer,freeUpgradePremiumBtn,freeUpgradeBusinessBtn;
    View premiumUpgradeBusinessBtn;
    View premiumFeaturesBtn,businessFeaturesBtn;

    /**
     * Starts true so that the onResume following onCreate does no refresh, since the service may
     * not be connected yet.
     */
    boolean skipNextResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_settings);
        findViewById(R.id.activity_account_settings_signup_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_login_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_profile_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_contact_catchup_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_sf_catchup_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_preferences_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_reminders_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_history_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_scheduled_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_time_saved_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_invite_btn).setOnClickListener(this);

        findViewById(R.id.activity_account_settings_faq_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_privacy_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_terms_and_conditions_btn).setOnClickListener(this);
        findViewById(R.id.activity_account_settings_debug_btn).setOnClickListener(this);

        accountTypeContainer = findViewById(R.id.activity_account_settings_user_account_type_container);
        accountTypeText = (TextView) findViewById(R.id.activity_account_settings_user_account_type_txt);
        accountTypeImage = (ImageView) findViewById(R.id.activity_account_settings_user_account_type_img);

        freeAccountContainer = findViewById(R.id.activity_account_settings_free_account_container);
        freeUpgradePremiumBtn = findViewById(R.id.activity_account_settings_free_account_upgrade_to_premium_btn);
        freeUpgradeBusinessBtn = findViewById(R.id.activity_account_settings_free_account_upgrade_to_business_btn);
        premiumUpgradeBusinessBtn = findViewById(R.id.activity_account_settings_premium_account_upgrade_to_business_btn);
        premiumFeaturesBtn = findViewById(R.id.activity_account_settings_premium_features_btn);
        businessFeaturesBtn = findViewById(R.id.activity_account_settings_business_features_btn);

        // Tier views start hidden until refreshAccountInfo knows the access type. The upgrade and
        // feature buttons also get their click listeners only there.
        freeAccountContainer.setVisibility(View.GONE);
        premiumUpgradeBusinessBtn.setVisibility(View.GONE);
        premiumFeaturesBtn.setVisibility(View.GONE);
        businessFeaturesBtn.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.activity_account_settings_version_txt)).setText("Version " + EdoUtilities.getAppVersionName());
        ((TextView) findViewById(R.id.activity_account_settings_poweredby_txt)).setText(Html.fromHtml("Powered by <i><b>Do Engine</b></i><sup><small>TM</small></sup>"));

        // The activity is passed as its IEdoDataCallback; the service arrives in callback().
        EdoApplication.getDataService(AccountSettingsActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(skipNextResume) {
            // The first load happens in callback()
            skipNextResume = false;
        } else if(dataService != null) {
            // Later resumes redraw the panel, so returning from any screen opened here shows the
            // current account state.
            refreshAccountInfo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dataService != null)
        {
            // Removes the listener with the same mask of 32 used in callback. The null check
            // covers a destroy that happens before the service arrived.
            dataService.disconnect(dataChangedListener, 32);
        }

    }

    @Override
    public void run() {
        // The delayed post from onClick lands here and reopens clicks.
        clickLocked = false;
    }

    @Override
    public void onClick(View v) {
        // For example, a tap locks clicks and schedules run() in 1000 ms, so a second tap 300 ms
        // later returns here without acting.
        if(clickLocked) {
            return;
        }
        clickLocked = true;
        // The lock is armed before the branch, so even a tap that starts nothing still locks
        // clicks for a second.
        AQUtility.postDelayed(this, 1000);

        int id = v.getId();

        if (id == R.id.activity_account_settings_signup_btn) {
            Intent signUpIntent = new Intent(AccountSettingsActivity.this,SignupOrLoginActivity.class);
            // The type extra, 1 here and 2 for login below, is the only difference between the two
            // launches of SignupOrLoginActivity.
            signUpIntent.putExtra("type", 1);
            startActivity(signUpIntent);

        } else if (id == R.id.activity_account_settings_login_btn) {
            Intent loginIntent = new Intent(AccountSettingsActivity.this,SignupOrLoginActivity.class);
            loginIntent.putExtra("type", 2);
            startActivity(loginIntent);

        } else if(id == R.id.activity_account_settings_profile_btn) {
            startActivity(new Intent(this,ProfileActivity.class));

        } else if (id == R.id.activity_account_settings_free_account_upgrade_to_premium_btn
                || id == R.id.activity_account_settings_premium_features_btn) {

            // Each destination can be reached from more than one button: the free tier's upgrade
            // button and the premium features button both open this page.
            startActivity(new Intent(this,PremiumWebActivity.class));

        } else if(id == R.id.activity_account_settings_free_account_upgrade_to_business_btn
                || id == R.id.activity_account_settings_premium_account_upgrade_to_business_btn
                || id == R.id.activity_account_settings_business_features_btn) {

            startActivity(new Intent(this,BusinessWebActivity.class));

        } else if(id == R.id.activity_account_settings_contact_catchup_btn) {
            startActivity(new Intent(this,ContactsCatchupWebActivity.class));

        } else if(id == R.id.activity_account_settings_sf_catchup_btn) {
            startActivity(new Intent(this,SalesforceCatchupWebActivity.class));

        } else if(id == R.id.activity_account_settings_preferences_btn) {
            startActivity(new Intent(this,PreferencesActivity.class));

        } else if(id == R.id.activity_account_settings_reminders_btn) {
            startActivity(new Intent(this,RemindersActivity.class));

        } else if(id == R.id.activity_account_settings_history_btn) {
            Intent intent = new Intent(this,HistoryAndScheduledWebActivity.class);
            // History and scheduled items share one activity; type 1 opens history and type 0
            // opens scheduled.
            intent.putExtra("type", 1);
            startActivity(intent);

        } else if(id == R.id.activity_account_settings_scheduled_btn) {
            Intent intent = new Intent(this,HistoryAndScheduledWebActivity.class);
            intent.putExtra("type", 0);
            startActivity(intent);

        } else if(id == R.id.activity_account_settings_time_saved_btn) {
            startActivity(new Intent(this,TimeSavedActivity.class));

        } else if(id == R.id.activity_account_settings_invite_btn) {
            startActivity(new Intent(this,InviteFriendsWebActivity.class));

        } else if(id == R.id.activity_account_settings_faq_btn) {
            EdoReporting.logEvent("S_DoersGuide_View");
            Intent faqIntent = new Intent(this, EdoWebActivity.class);
            // accessType is sent as isPremium, so a business user sends isPremium=2. It holds the
            // value from the last refresh, or 0 before any refresh.
            faqIntent.putExtra("url", String.format("%s/faq_mobile.php?type=android&isPremium=%d&appVersion=%s",
                    EdoEnvironment.getWebAppUrl(), accessType, EdoUtilities.getAppVersionName()));
            faqIntent.putExtra("title", getString(R.string.user_guide));
            startActivity(faqIntent);

        } else if(id == R.id.activity_account_settings_privacy_btn) {
            EdoReporting.logEvent("G_PrivacyPolicy_View");
            Intent privacyIntent = new Intent(this, EdoWebActivity.class);
            privacyIntent.putExtra("url", EdoEnvironment.getWebAppUrl() + "/privacy.php");
            startActivity(privacyIntent);

        } else if(id == R.id.activity_account_settings_terms_and_conditions_btn) {
            EdoReporting.logEvent("G_TermsOfService_View");
            Intent termsIntent = new Intent(this, EdoWebActivity.class);
            termsIntent.putExtra("url", EdoEnvironment.getWebAppUrl() + "/tos.php");
            startActivity(termsIntent);

        } else if(id == R.id.activity_account_settings_debug_btn) {
            startActivity(new Intent(this,TestToolsActivity.class));

        } else if(id == R.id.common_title_right_txt) {
            finish();
        }
    }

    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {
        @Override
        public void callback(final int type, final int action, String id, Map<String, Object> extras) {
            // The inherited destroyed flag makes late events do nothing once the activity is torn
            // down.
            if(destroyed)
            {
                return;
            }
             EdoLog.i(TAG, "!!!!!data changed:" + type);
            // Only events with bit 32 set cause a refresh: a type of 33 refreshes, a type of 16
            // does not.
            if((type & 32) == 32)
            {
                refreshAccountInfo();
            }

        }
    };

    @Override
    public void callback(int result, Object data) {
        // Same destroyed guard, so a service that arrives after teardown is neither stored nor
        // subscribed to.
        if(destroyed)
        {
            return;
        }
        dataService = (IEdoDataService) data;
        // The listener is registered only once the service exists, so its refreshes always find
        // dataService set.
        dataService.listen(dataChangedListener, 32);

        // The first refresh happens here rather than in onResume, because only now is dataService
        // available.
        refreshAccountInfo();

    }

    private void refreshAccountInfo()
    {
        // The guest tip is shown only for temporary accounts and hidden for all others.
        if(UserManager.getInstance().isTemporaryAccount()){
            findViewById(R.id.activity_account_settings_guest_tip).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.activity_account_settings_guest_tip).setVisibility(View.GONE);
        }

        // A value other than 0, 1 or 2 matches no branch, so the tier views keep whatever state
        // they had.
        accessType = dataService.getAccessType();
        if(accessType == 0) {
            accountTypeContainer.setVisibility(View.GONE);
            freeAccountContainer.setVisibility(View.VISIBLE);
            premiumUpgradeBusinessBtn.setVisibility(View.GONE);

            // Listeners are attached here rather than in onCreate, so these buttons respond only
            // after a refresh has shown them.
            freeUpgradePremiumBtn.setOnClickListener(this);
            freeUpgradeBusinessBtn.setOnClickListener(this);

            premiumFeaturesBtn.setVisibility(View.GONE);
            businessFeaturesBtn.setVisibility(View.GONE);

        } else if(accessType == 1) {
            // Premium users get the account badge, an upgrade-to-business button and the premium
            // features entry, but not the business one.
            accountTypeContainer.setVisibility(View.VISIBLE);
            freeAccountContainer.setVisibility(View.GONE);
            premiumUpgradeBusinessBtn.setVisibility(View.VISIBLE);

            premiumUpgradeBusinessBtn.setOnClickListener(this);

            accountTypeImage.setImageResource(R.drawable.premiumstar);
            accountTypeText.setText("Premium User");

            premiumFeaturesBtn.setVisibility(View.VISIBLE);
            businessFeaturesBtn.setVisibility(View.GONE);

            premiumFeaturesBtn.setOnClickListener(this);

        } else if(accessType == 2) {
            // Business users see both feature entries and no upgrade button at all.
            accountTypeContainer.setVisibility(View.VISIBLE);
            premiumUpgradeBusinessBtn.setVisibility(View.GONE);
            freeAccountContainer.setVisibility(View.GONE);

            accountTypeImage.setImageResource(R.drawable.business_small);
            accountTypeText.setText("Business User");

            premiumFeaturesBtn.setVisibility(View.VISIBLE);
            businessFeaturesBtn.setVisibility(View.VISIBLE);

            premiumFeaturesBtn.setOnClickListener(this);
            businessFeaturesBtn.setOnClickListener(this);
        }

        // A null aggregate leaves the time-saved label as the layout or the last refresh left it.
        EdoCompletedSum collector = dataService.getCompletedAggregate();
        if(collector != null)
        {
            TextView timeSavedTxt = (TextView) findViewById(R.id.activity_account_settings_time_saved_txt);
            String title = "Time Saved";
            // Only a value above 60 gets the formatted amount: 61 shows "Time Saved: " followed by
            // getSavedTimeString's text, while exactly 60 shows the bare title.
            if(collector.timeSaved > 60)
            {
                title = String.format("Time Saved: %s",
                        EdoCompletedSum.getSavedTimeString(collector.timeSaved));
                timeSavedTxt.setText(title);
            }

            timeSavedTxt.setText(title);

        }

        // The picture loads only when a URL is stored in preferences, and emptyprofilepic is the
        // fallback passed to the loader.
        String profileImgUrl = EdoUtilities.getPref("UserImageUrl");
        if(!TextUtils.isEmpty(profileImgUrl))
        {
            EdoAQuery aq = new EdoAQuery(this);
            aq.id(R.id.activity_account_settings_profile_img).image(profileImgUrl, true, true, 0,
                    R.drawable.emptyprofilepic);
        }

        TextView joinTime = (TextView) findViewById(R.id.activity_account_settings_profile_join_time_txt);

        // Temporary accounts hide the join date and leave the name text as it was.
        if(UserManager.getInstance().isTemporaryAccount())
        {
            joinTime.setVisibility(View.GONE);
        } else {
            joinTime.setVisibility(View.VISIBLE);
            String firstName = dataService.getUserInfo(1);
            String lastName = dataService.getUserInfo(2);
            String createdAt = dataService.getUserInfo(7);
            long createdAtTime = 0;
            try {
                // A missing or non-numeric value leaves 0, so the label still formats and shows
                // the zero time.
                createdAtTime = Long.parseLong(createdAt);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Locale.US keeps English month abbreviations whatever the device language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            // The value is multiplied by 1000 because Date takes milliseconds, so the stored
            // number is treated as seconds.
            String dateString = dateFormat.format(new Date(createdAtTime * 1000));

            String nameStr = firstName + " " + lastName;
            // The name is blank when both parts are empty or whitespace; for example, "" + " " +
            // "" trims to length 0, so the prompt is shown instead.
            if (nameStr.trim().length() == 0) {
                nameStr = "What's your name?";
            }
            ((TextView) findViewById(R.id.activity_account_settings_profile_txt)).setText(nameStr);
            joinTime.setText("Joined " + dateString);
        }

    }
}
