/*
 * Hosts an HTML premium page in an embedded web view, passes it the user's profile, screen size
 * and promo settings as URL query parameters, and handles the page's calls back into native code.
 * Order matters here: onCreate shows a loading dialog and requests the data service, and the page
 * URL is built and loaded only when that service arrives in callback. The loading dialog is
 * dismissed when the web host receives message 1103. Purchase requests from the page go through a
 * one-second click guard and a sign-in check for temporary accounts, then to a Samsung or Google
 * Play helper whose outcome arrives in purchaseCallback. Lifecycle events are forwarded to the web
 * host, and activity results reach the host only when neither purchase helper consumes them.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;

import com.sytevia.account.UserManager;
import com.sytevia.account.UserRewards;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.billing.util.EdoPurchaseSMHelper;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.fragment.EdoPremiumCongratulationsFragment;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Activity to show "Premium Service" web page
 */
public class PremiumWebActivity extends BaseActivity implements IEdoDataCallback{

    /**
     * Intent extra; when true, a successful purchase ends with setResult(RESULT_OK) and finish
     * instead of opening SmartTaskActivity.
     */
    public static final String IS_ACTIVITY_RESULT = "is_activity_result";
    public static final String IS_BACK_DIRECTLY = "backDirectly";


    /**
     * Purchase helpers are created fresh for each attempt and reset to null by disposeHelpers, so
     * a null field means no helper is held.
     */
    EdoPurchaseHelper purchaseHelper;
    EdoPurchaseSMHelper smPurchaseHelper;

    ViewGroup container;
    EdoWebView webView;
    PremiumWebHost webHost;
    EdoLoadingDialogFragment loadingDialog;
    /**
     * Intent extra key whose value may arrive as either a String or an Integer; onCreate accepts
     * both.
     */
    public static final String FEATURE_ID = "featureId";
    /**
     * Path appended either to the downloaded HTML folder or to the bundled asset base in callback.
     */
    public static final String premiumWebUrl = "/html/premium-3.6.html";
    String url;
    /**
     * Stays 0 when the extra is missing, of another type, or unparsable; any nonzero value makes
     * back press finish directly.
     */
    int featureId;
    IEdoDataService dataService;
    EdoProgressDialog progressDialog;
    String currentFeatureId;
    private String productId;
    boolean isActivityResult;
    boolean backToSmartList;
    /**
     * Time in milliseconds of the last accepted JSPurchase call, used for the one-second debounce.
     */
    long lastClickTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_web);
        container = (ViewGroup)findViewById(R.id.activity_premium_web_container);
        webHost = new PremiumWebHost(this);
        webView = new EdoWebView(this);
        // The web view must be attached to its host and container before anything is loaded or
        // sent to it.
        webView.attachWebview(webHost, container);
        loadingDialog = EdoDialogHelper.loading();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Object fID = b.get(FEATURE_ID);
            if(fID != null) {
                if(fID instanceof String){
                    try {
                        String strFId = (String) fID;
                        // A non-numeric string such as "abc" throws here, is only printed, and
                        // leaves featureId at 0.
                        featureId = Integer.parseInt(strFId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (fID instanceof Integer){
                    featureId = (Integer) fID;
                }
            }
            isActivityResult = b.getBoolean(IS_ACTIVITY_RESULT);
            // When true, JSDismissView brings SmartTaskActivity forward before finishing.
            backToSmartList = b.getBoolean("backToSmartList");
        }

        progressDialog = new EdoProgressDialog(this);
        progressDialog.setCancelable(true);

        // Passes this activity as the IEdoDataCallback; because the page URL is built only in
        // callback, nothing loads until the service is delivered there.
        EdoApplication.getDataService(PremiumWebActivity.this);
        webHost.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        webHost.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webHost.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webHost.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webHost.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webHost.onDestory();
        if(smPurchaseHelper != null) {
            smPurchaseHelper.onDestroy();
        }
        if(purchaseHelper != null) {
            purchaseHelper.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // With a specific feature requested, back closes the screen at once; otherwise the page's
        // own backClicked handler decides what happens.
        if (featureId != 0) {
            finish();
        } else {
            webView.sendJavascript("EDO.premium.backClicked();");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EdoLog.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);

        // The || short-circuits, so when the Google Play helper consumes the result the Samsung
        // helper is not asked, and the web host gets the result only if neither consumed it.
        boolean result = false;
        if(purchaseHelper != null) {
            result = purchaseHelper.onActivityResult(requestCode, resultCode, data);
        }
        if(smPurchaseHelper != null) {
            result = result || smPurchaseHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (!result)
            webHost.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Nested as a static class holding the activity explicitly, and hands the activity to
     * setJSInterface so the page can reach the JS* methods.
     */
    static class PremiumWebHost extends EdoWebHost {
        PremiumWebActivity activity;

        public PremiumWebHost(PremiumWebActivity activity) {
            super(activity);
            setJSInterface(activity);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // page has finished loading
                case 1103:
                    activity.loadingDialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void callback(int request, Object data) {
        // The service may be delivered after the activity is destroyed; in that case nothing is
        // loaded.
        if (destroyed)
            return;

        dataService = (IEdoDataService) data;

        File htmlFolder = EdoUtilities.getHTMLFolder();

        // A downloaded copy of the page is preferred unless asset resources are forced or the
        // folder or file is missing; then the bundled asset path is used.
        if (!EdoEnvironment.USE_ASSET_RES && htmlFolder != null
                && (new File(htmlFolder, premiumWebUrl)).exists()) {
            url = "file://"+ EdoUtilities.getHTMLFolder().getAbsolutePath() + premiumWebUrl;
        } else {
            url = "file:///android_asset/edong" + premiumWebUrl;
        }

        // Dividing pixels by the density gives dp, for example 1080 px at density 3.0 gives a
        // width of 360.
        int screenWidth = (int)((EdoUtilities.getScreenWidth(this))/EdoUtilities.getScreenDip(this));
        int screenHeight = (int)((EdoUtilities.getScreenHeight(this))/EdoUtilities.getScreenDip(this));

        // Get status bar height
        Rect rectangle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // If the visible frame's top is 0, a fallback of 25 + 13 = 38 px is used as the status bar
        // height.
        int statusBarHeight = rectangle.top > 0 ? rectangle.top : 25 +13;
        // The bar height is converted to dp before subtracting, for example 72 px at density 3.0
        // removes 24 from screenHeight.
        screenHeight -= (int) (statusBarHeight / EdoUtilities.getScreenDip(this));

        String firstName = dataService.getUserInfo(1);
        String lastName = dataService.getUserInfo(2);
        // Sent to the page as promo=1 under the free-trial model and promo=0 otherwise.
        int promo =(EdoUtilities.isFreeTrialModel()) ? 1 : 0;
        String cohort = dataService.getUserInfo(8);
        long userCreateTime = dataService.getUserCreateTime();
        long startTime = EdoConfig.getInstance().getConfigLong("androidPromoStarts");
        long endTime = EdoConfig.getInstance().getConfigLong("androidPromoEnds");
        int accessType = dataService.getAccessType();


        // The fourteen placeholders must match the argument order below; the names and device type
        // are Uri-encoded, while the cohort is inserted as returned.
        url = String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&accessType=%d&firstName=%s&lastName=%s&cohort=%s" +
                        "&deviceModel=%s&featureId=%d&promo=%d" +
                        "&createTime=%d&androidPromoStarts=%d&androidPromoEnds=%d"
                ,url
                ,screenWidth, screenHeight, EdoUtilities.getAppVersionName(), accessType
                ,Uri.encode(firstName), Uri.encode(lastName), cohort, Uri.encode(EdoUtilities.getDeviceType())
                ,featureId, promo
                ,userCreateTime, startTime, endTime
        );
        webView.loadUrl(url);

        // Rewards are pushed to the page right after loadUrl is issued, using the same web view.
        sendRewardsStatus();
    }

    /**
     * Call native to dismiss this window
     */
    public void JSDismissView() {
        // Clear-top reuses an existing SmartTaskActivity in the task instead of stacking a new
        // one.
        if (backToSmartList) {
            Intent intent = new Intent(this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    public void JSPurchase(String productId, String currentFeatureId) {
        // Debounce: with an accepted tap at 5000 ms, a tap at 5600 ms is skipped and one at 6100
        // ms proceeds; skipped taps do not move lastClickTime.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
            EdoLog.d(TAG, "skip button click in 1 s");
            return;
        }
        lastClickTime = System.currentTimeMillis();
        EdoLog.d(TAG, "process button click after 1 s");

        // Stored before the account check so that purchaseCallback can report on the product and
        // feature later.
        this.productId = productId;
        this.currentFeatureId = currentFeatureId;
        // Temporary accounts get a confirm dialog and the method returns without purchasing; the
        // positive button only opens SignupOrLoginActivity with type 1.
        if(UserManager.getInstance().isTemporaryAccount()){
           EdoDialogHelper.confirm(this, "You must create or log in to an SyteVia account before purchasing Premium Services.",
                   new SimpleFragmentDialogCallback() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           if(which == DialogInterface.BUTTON_POSITIVE) {
                               Intent intent = new Intent(PremiumWebActivity.this, SignupOrLoginActivity.class);
                               intent.putExtra("type", 1);
                               PremiumWebActivity.this.startActivity(intent);
                           }
                       }
            });
            return;
        }

        // 0: monthly subscription, 1: annual subscription
        int purchaseMode = 1;
        // Any product id containing "month", such as "premium_month", selects mode 0 and a payment
        // choice; any other id, including null, goes straight to Google Play as mode 1.
        if(productId != null && productId.contains("month")) {
            purchaseMode = 0;
        }

        if (purchaseMode == 0) {
            showPaymentOptions(this.productId, purchaseMode, currentFeatureId);
        } else if (purchaseMode == 1) {
            purchaseViaGooglePlay(this.productId, purchaseMode, currentFeatureId);
        }
    }

    private void showPaymentOptions(final String productId, final int mode, final String featureKey) {
        // Option index 0 is Samsung and 1 is Google Play; a negative index means no option was
        // picked and nothing happens.
        EdoDialogHelper.actionSheet(this, "Choose Payment Option", new String[]{"Samsung", "Google Play"}, -1, new SimpleFragmentDialogCallback() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which < 0){
                    return;
                }
                if (which == 0) {
                    try {
                        EdoReporting.logPurchaseButtonTapped(productId, featureKey, featureKey, null);

                        // The cancel listener is set before showing, so cancelling the progress
                        // dialog disposes any helper created below.
                        progressDialog.setOnCancelListener(cancelListener);
                        progressDialog.show();

                        String userEmail = UserManager.getInstance().getUserName();
                        // Kept in a field so onActivityResult and onDestroy can reach this helper
                        // while the purchase flow is open.
                        smPurchaseHelper = new EdoPurchaseSMHelper(PremiumWebActivity.this, userEmail);
                        smPurchaseHelper.subsPurchase(productId, mode, purchaseCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(which == 1) {
                    try {
                        EdoReporting.logPurchaseButtonTapped(productId, featureKey, featureKey, null);

                        progressDialog.setOnCancelListener(cancelListener);
                        progressDialog.show();

                        String userEmail = UserManager.getInstance().getUserName();
                        purchaseHelper = new EdoPurchaseHelper(PremiumWebActivity.this, userEmail);
                        purchaseHelper.subsPurchase(productId, mode, purchaseCallback);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void purchaseViaGooglePlay(final String productId, final int mode, final String featureKey) {
        try {
            EdoReporting.logPurchaseButtonTapped(productId, featureKey, featureKey + "", null);

            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();

            String userEmail = UserManager.getInstance().getUserName();
            // Same Google Play path as option 1 of the action sheet, used directly for non-monthly
            // products.
            purchaseHelper = new EdoPurchaseHelper(PremiumWebActivity.this, userEmail);
            purchaseHelper.subsPurchase(productId, mode, purchaseCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Page-invoked navigation methods open another screen on top of this one without finishing it.
     */
    public void JSGotoInviteScreen(){
        Intent intentInvite = new Intent(this, InviteFriendsWebActivity.class);
        startActivity(intentInvite);
    }

    public void JSGotoBusinessScreen() {
        Intent intent = new Intent(this, BusinessWebActivity.class);
        startActivity(intent);
    }

    public void JSContactsBackup() {
        Intent intent = new Intent(this, ContactRequestActivity.class);
        startActivity(intent);
    }

    /**
     * Receives the outcome of either helper; errorCode 0 means success, any other value is a
     * failure.
     */
    EdoOpHelperCallback purchaseCallback = new EdoOpHelperCallback() {

        @Override
        public void callback(int requestId, int errorCode,
                             String errorMsg, HashMap<String, Object> inParams) {
            // Helpers are released and the progress dialog closed before either outcome is shown.
            disposeHelpers();
            progressDialog.dismiss();
            if (errorCode == 0) {
                EdoPremiumCongratulationsFragment fragment = new EdoPremiumCongratulationsFragment();
                fragment.setCallback(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Closing the congratulations dialog either returns RESULT_OK to the
                        // caller or opens SmartTaskActivity with from_premium set.
                        if (isActivityResult) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Intent intent = new Intent(PremiumWebActivity.this, SmartTaskActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from_premium", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                fragment.show(getSupportFragmentManager(), "congratulations");

                // Runs only when callback has already delivered the data service.
                if(dataService != null) {
                    dataService.loadApplication(3, null);
                }
            } else {
                // Error code -10 gets a modal alert with the helper's message; other errors get a
                // toast, with a fixed text when there is no message.
                if(errorCode == -10) {
                    EdoDialogHelper.alert(PremiumWebActivity.this, errorMsg);
                } else if(errorMsg != null){
                    EdoDialogHelper.toast(errorMsg);
                } else {
                    EdoDialogHelper.toast("Oops! Purchase failed!");
                }
            }

            if(errorCode == 0) {
                // featureId is reported as text, for example 0 becomes "0", next to the feature id
                // the page passed in.
                EdoReporting.logPurchaseSuccess(PremiumWebActivity.this.productId, featureId + "", PremiumWebActivity.this.currentFeatureId, null);
            } else {
                EdoReporting.logPurchaseError(PremiumWebActivity.this.productId, featureId+"", currentFeatureId, null, errorCode+"");
            }
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling by the user ends the flow without any result being reported.
            progressDialog.dismiss();
            disposeHelpers();
        }

    };

    /**
     * Each helper is disposed, then nulled, so repeated calls and onDestroy do not touch a
     * disposed helper again.
     */
    private void disposeHelpers() {
        if(purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
        if(smPurchaseHelper != null) {
            smPurchaseHelper.dispose();
            smPurchaseHelper = null;
        }
    }

    /**
     * Returns its argument unchanged, for example 5 gives 5.
     */
    public static final int fixFeatureId(int fId) {
        return fId;
    }

    private void sendRewardsStatus(){
        StringBuilder sb = new StringBuilder();
        sb.append("EDO.updateRewardsStatus(");
        String rewards = EdoUtilities.objToJsonString(buildRewardsMap());
        // The JSON is escaped for ECMAScript and wrapped in single quotes, so {"X":1} is sent as
        // EDO.updateRewardsStatus('{\"X\":1}') and quotes in friend data cannot end the string
        // early.
        String escapedStr = StringEscapeUtils.escapeEcmaScript(rewards);
        sb.append("'").append(escapedStr).append("'");
        sb.append(")");
        webView.sendJavascript(sb.toString());
    }

    /**
     * Builds the three entries the page's updateRewardsStatus receives, the two friend lists and
     * the free-month value, all read from UserRewards.
     */
    private Map<String, Object> buildRewardsMap(){
        Map<String, Object> rewards = new HashMap<String, Object>();
        UserRewards userRewards = UserRewards.getInstance();
        final List<HashMap<String, Object>> invitedFriends = userRewards.getInvitedFriends();
        final List<HashMap<String, Object>> acceptedFriends = userRewards.getAcceptedFriends();
        rewards.put("INVITE_FRIEND", invitedFriends);
        rewards.put("ACCEPT_FRIEND", acceptedFriends);
        rewards.put("ONE_MONTH_PREMIUM_FREE", UserRewards.getInstance().getOneMonthPremium());
        
        return rewards;
    }
}
