/*
 * Hosts the invite-friends web page and carries out the actions it asks for: sending an invite
 * link by text or email, and subscribing to a premium plan as a reward. Loading waits for the data
 * service, after which callback builds the page URL from screen size and user details and pushes
 * the current rewards to the page as JSON. Invites go through a URL shortener whose reply is
 * tagged with requestText or requestEmail, and that tag picks the SMS or the email intent. A
 * subscription runs through a confirm dialog, a payment choice, a purchase helper,
 * purchaseCallback, a server rewards update and finally rewardsCallback. purchaseResult carries
 * the purchase outcome from the purchase callback to the server callback, so the server update
 * must follow the purchase.
 */
package com.sytevia.ui30;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserRewards;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.billing.util.EdoPurchaseSMHelper;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoShortenUrlHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.fragment.EdoPremiumCongratulationsFragment;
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
import org.apache.http.entity.StringEntity;

public class InviteFriendsWebActivity extends BaseActivity implements
        View.OnClickListener, IEdoDataCallback {
    /**
     * Nested host that registers this activity with the page and hides progressBar when it
     * receives message 1103.
     */
    InviteFriendsWebHost webHost;
    EdoWebView webView;
    ViewGroup webContainer;
    IEdoDataService dataService;
    String inviteUrl;
    public static final String inviteFriendWebUrl = "/html/invite.html";
    ProgressBar progressBar;
    /**
     * Read from the FEATURE_ID extra. Bundle.getInt gives 0 when the key is absent, and the value
     * goes to the page as the featureId query parameter.
     */
    int featureId;
    EdoProgressDialog progressDialog;
    boolean fromActivityResult;
    /**
     * When true, leaving the screen also brings up SmartTaskActivity, as done in exitScreen.
     */
    boolean backToSmartList;
    public static final String FEATURE_ID = "featureId";
    public static final String IS_ACTIVITY_RESULT = "is_activity_result";

    /**
     * Each helper is created only when its payment option is picked, and purchaseCallback disposes
     * it and sets it back to null.
     */
    EdoPurchaseHelper googlePurchaseHelper;
    EdoPurchaseSMHelper samsungPurchaseHelper;
    /**
     * Fixed product and payment-type values sent with every purchase report in purchaseCallback.
     */
    private final String reportProductId = "8";
    private final String reportPaymentType = "0";
    /**
     * Outcome code of the last purchase. purchaseCallback writes it, and rewardsCallback reads it
     * later to choose between the congratulations screen and an alert.
     */
    private int purchaseResult;
    /**
     * Product id of the purchase in progress, stored by showPaymentOptions for the reports.
     */
    private String purchaseProductId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_web);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            featureId = bundle.getInt(FEATURE_ID);
            fromActivityResult = bundle.getBoolean(IS_ACTIVITY_RESULT);
            backToSmartList = bundle.getBoolean("backToSmartList");
        }
        EdoLog.d(TAG, "onCreate isActivityResult=" + fromActivityResult + " backToSmartList=" + backToSmartList);
        CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_invite_friends_web_title);
        commonTitle.setLeftImgCallback(this);
        progressBar = (ProgressBar) findViewById(R.id.activity_invite_friends_progressbar);
        // Stays visible until the web host receives message 1103.
        progressBar.setVisibility(View.VISIBLE);
        webHost = new InviteFriendsWebHost(this);
        webContainer = (ViewGroup) findViewById(R.id.activity_invite_friends_web_container);
        webView = new EdoWebView(this);
        webView.attachWebview(webHost, webContainer);
        webHost.onCreate();
        progressDialog = new EdoProgressDialog(this);
        // Covers the shortening and purchase requests. Because it is cancelable, the user can
        // dismiss it with back.
        progressDialog.setCancelable(true);
        // Page loading is deferred: the activity passes itself as the callback, and the URL is
        // built and loaded only in callback.
        EdoApplication.getDataService(this);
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
        // A helper still set here belongs to a purchase whose callback never ran, since
        // purchaseCallback disposes the helpers and sets them to null.
        if (googlePurchaseHelper != null) {
            googlePurchaseHelper.onDestroy();
        }
        if (samsungPurchaseHelper != null) {
            samsungPurchaseHelper.onDestroy();
        }
        if (dataService != null) {
            dataService.disconnect(dataChangedListener, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        // Offers the result first to the Google Play helper, then to the other purchase helper,
        // and to the web host only if neither claims it. This way each result is handled at most
        // once.
        boolean handled = false;
        if (googlePurchaseHelper != null) {
            if (googlePurchaseHelper.onActivityResult(requestCode,
                    resultCode, intent)) {
                EdoLog.d(TAG, "onActivityResult handled by Google purchaseHelper.");
                handled = true;
            }
        }
        if (!handled && samsungPurchaseHelper != null) {
            if (samsungPurchaseHelper.onActivityResult(requestCode,
                    resultCode, intent)) {
                EdoLog.d(TAG, "onActivityResult handled by Samsung purchaseHelper.");
                handled = true;
            }
        }
        if (!handled) {
            webHost.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void callback(int result, Object data) {// get data service
        dataService = (IEdoDataService) data;
        File f = EdoUtilities.getHTMLFolder();
        // Falls back to the bundled asset copy of the page in three cases: assets are forced, the
        // HTML folder is unavailable, or the invite page is not in that folder.
        if (EdoEnvironment.USE_ASSET_RES || f == null
                || (!new File(f, inviteFriendWebUrl).exists())) {
            inviteUrl = "file:///android_asset/edong" + inviteFriendWebUrl;
        } else {
            inviteUrl = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath()
                    + inviteFriendWebUrl;
        }
        // Pixels are divided by getScreenDip. If it returns 3.0, a 1080 by 1920 screen gives 360
        // by 640, and a visible frame top of 72 gives a status bar of 24, so the page gets
        // screenHeight 616.
        int screenWidth = (int) (EdoUtilities.getScreenWidth(this) / EdoUtilities
                .getScreenDip(this));
        int screenHeight = (int) (EdoUtilities.getScreenHeight(this) / EdoUtilities
                .getScreenDip(this));
        final Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // When the frame top is 0 or less, 38 is used as the status bar height.
        int statusBarHeight = (rectangle.top > 0 ? (int) (rectangle.top / EdoUtilities
                .getScreenDip(this)) : 38);
        screenHeight -= statusBarHeight;
        String firstName = dataService.getUserInfo(1);
        String lastName = dataService.getUserInfo(2);
        String cohort = dataService.getUserInfo(8);
        // Names are URI-encoded so that spaces and other reserved characters cannot break the
        // query string.
        inviteUrl = String
                .format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&accessType=%s&firstName=%s&lastName=%s&cohort=%s&deviceModel=%s&featureId=%d",
                        inviteUrl, screenWidth, screenHeight,
                        EdoUtilities.getAppVersionName(), "" + dataService.getAccessType(),
                        Uri.encode(firstName), Uri.encode(lastName),
                        cohort, EdoUtilities.getDeviceType(), featureId);
        webView.loadUrl(inviteUrl);
        EdoLog.d(TAG, "Load:" + inviteUrl);
        pushRewardsStatus();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.common_title_left_img) {
            exitScreen();
        }
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    private void exitScreen() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing SmartTaskActivity back by closing the
        // activities above it. This activity is finished either way, and both back and the title's
        // left image end up here.
        if (backToSmartList) {
            Intent intent = new Intent(InviteFriendsWebActivity.this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Request codes passed to the shortener and returned with its reply, so purchaseInviteCallback
     * knows which channel asked for the link.
     */
    private final int requestText = 0;
    private final int requestEmail = 1;
    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {

        @Override
        public void callback(int type, int subType, String msgStr,
                             Map<String, Object> extras) {
            EdoLog.i(TAG, "data changed. type=" + type);
            // Only a type of exactly 2 triggers a push, since this is an equality test rather than
            // a mask. onDestroy disconnects this listener with the same 2.
            if (type == 2) {
                pushRewardsStatus();
            }

        }

    };


    public void doInviteFriendsViaText() {
        // The user name is shortened into a link asynchronously. The reply arrives in
        // purchaseInviteCallback, which hides the dialog and calls the overload that takes the
        // link.
        showProgress();
        String userEmail = UserManager.getInstance().getUserName();
        EdoShortenUrlHelper shortenTool = new EdoShortenUrlHelper(
                requestText, purchaseInviteCallback);
        shortenTool.execute(userEmail);
    }

    public void doInviteFriendsViaText(String inviteLink) {
        try {
            // Any failure to build or start the SMS intent, such as no app handling smsto, is
            // logged and reported with a toast.
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            String text = prepareMessageBodyForText(inviteLink);
            sms.putExtra("sms_body", text);
            startActivityForResult(sms, 2123);
        } catch (Exception e) {
            EdoReporting.logError(TAG, e.getMessage());
            EdoDialogHelper.toast(R.string.has_no_sms_client);
        }
    }

    public String prepareMessageBodyForText(String shortLink) {
        return (String.format("I found this app called SyteVia that I thought you might like. It's free and you can download it from %s", shortLink));
    }

    public void doInviteFriendsViaEmail() {
        showProgress();
        // Same flow as the text invite, but tagged with requestEmail so the reply leads to the
        // email overload.
        String userName = UserManager.getInstance().getUserName();
        EdoShortenUrlHelper shortenTool = new EdoShortenUrlHelper(
                requestEmail, purchaseInviteCallback);
        shortenTool.execute(userName);
    }

    public void doInviteFriendsViaEmail(String shortLink) {
        String body = buildEmailBody(shortLink);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email addresses.
        // Html.fromHtml turns the HTML body into styled text for the extra.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out SyteVia");
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        try {
            startActivityForResult(emailIntent, 53);
        } catch (ActivityNotFoundException e) {
            // cannot send email for some reason
            EdoReporting.logError(TAG, e.getMessage());
            EdoDialogHelper.toast("Has no email client!");
        }
    }

    public void JSRedeemMonthly() {
        // Temporary accounts are sent to sign up or log in first. Confirming opens
        // SignupOrLoginActivity with type 1, and no purchase starts from this branch.
        if (UserManager.getInstance().isTemporaryAccount()) {
            EdoDialogHelper.confirm(this, "You must create or log in to an SyteVia account before purchasing Premium Services.", new SimpleFragmentDialogCallback() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(InviteFriendsWebActivity.this, SignupOrLoginActivity.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                }
            });
        } else {
            EdoDialogHelper.confirm(this, "Confirm Subscription",
                    "Do you want to subscribe to SyteVia Premium with a free trial of 1 month? " +
                            "This 1-Month subscription will auto-renew at the end of the trial for $4.99.", new SimpleFragmentDialogCallback() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Only the positive button moves on to choosing a payment
                                        // option for this product id.
                                        showPaymentOptions("edo_premium_monthly_ft30");
                                    }
                                }
                            });
        }
    }

    /**
     * 구매 처리 리턴 콜백
     **/
    EdoOpHelperCallback purchaseCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int request, int result, String errorMessage,
                             HashMap<String, Object> extras) {
            // The helpers are released before anything else so that onDestroy and onActivityResult
            // no longer reach them. Results 0 and -10 both lead to the server rewards update, but
            // only 0 is reported as a success. For example, -10 updates rewards, is reported as an
            // error with code "-10", and later shows the server's reply in an alert.
            disposePurchaseHelpers();
            hideProgress();
            purchaseResult = result;
            if (result == 0 || result == -10) {
                updateRewardsOnServer("ONE_MONTH_PREMIUM_FREE");
            } else {
                if (errorMessage != null) {
                    EdoDialogHelper.toast(errorMessage);
                } else {
                    EdoDialogHelper.toast("Oops! Purchase failed!");
                }
            }
            if (result == 0) {
                EdoReporting.logPurchaseSuccess(purchaseProductId, reportPaymentType, reportProductId, null);
            } else {
                EdoReporting.logPurchaseError(purchaseProductId, reportPaymentType, reportProductId, null, String.valueOf(result));
            }
            if (dataService != null) {
                // Runs whatever the result, as long as the service is known.
                dataService.loadApplication(3, null);
            }

        }
    };

    /**
     * 구매 팝업에서 결제 선택
     */
    private void showPaymentOptions(final String productId) {
        // Kept so that purchaseCallback can report it.
        purchaseProductId = productId;
        EdoDialogHelper.actionSheet(this,
                "Choose Payment Option", new String[]{"Samsung", "Google Play"}, -1,
                new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A negative index means no option was chosen, and nothing happens. Index
                        // 0 uses the first helper and index 1 the Google Play helper, and each
                        // reports to purchaseCallback.
                        if (which >= 0) {
                            if (which == 0) {
                                try {
                                    showProgress();
                                    String email = UserManager.getInstance().getUserName();
                                    samsungPurchaseHelper = new EdoPurchaseSMHelper(InviteFriendsWebActivity.this, email);
                                    samsungPurchaseHelper.subsPurchase(productId, 0, purchaseCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (which == 1) {
                                try {
                                    showProgress();
                                    String email = UserManager.getInstance().getUserName();
                                    googlePurchaseHelper = new EdoPurchaseHelper(InviteFriendsWebActivity.this, email);
                                    googlePurchaseHelper.subsPurchase(productId, 0, purchaseCallback);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    private void disposePurchaseHelpers() {
        // Fields are set to null after dispose, so later null checks skip helpers that are already
        // released.
        if (googlePurchaseHelper != null) {
            googlePurchaseHelper.dispose();
            googlePurchaseHelper = null;
        }
        if (samsungPurchaseHelper != null) {
            samsungPurchaseHelper.dispose();
            samsungPurchaseHelper = null;
        }
    }

    private EdoOpHelperCallback purchaseInviteCallback = new EdoOpHelperCallback() {

        @Override
        public void callback(int request, int result, String errorMessage,
                             HashMap<String, Object> extras) {
            // On success the third argument carries the shortened link, not an error text. Result
            // -4 has its own toast, any other nonzero value is shown as a network error, and a
            // success with an unknown request code only hides the dialog.
            hideProgress();
            if (result == 0) {
                if (request == requestText) {
                    doInviteFriendsViaText(errorMessage);
                } else if (request == requestEmail) {
                    doInviteFriendsViaEmail(errorMessage);
                }
            } else if (result == -4) {
                EdoDialogHelper.toast("Failed to get invite url!");
            } else {
                EdoDialogHelper.toast("Network error!");
            }
        }

    };

    private String buildEmailBody(String shortLink) {
        // The same link fills all four placeholders, and %% yields a literal percent sign.
        String body = String.format("<br>I've been using this app, <a href=\"%s\">SyteVia</a> and I thought you might like. Download it for free from the <a href=\"%s\">App Store</a> or <a href=\"%s\">Google Play</a> and you'll get 20%% off a Premium package.<br> %s", shortLink, shortLink, shortLink, shortLink);
        return body;
    }

    private void pushRewardsStatus() {
        // The rewards map is turned into JSON, escaped for a JavaScript string literal and wrapped
        // in single quotes, so quotes inside the JSON cannot end the literal. For the JSON {"A":1}
        // the script becomes EDO.updateRewardsStatus('{\"A\":1}').
        StringBuilder jsPushBuilder = new StringBuilder();
        jsPushBuilder.append("EDO.updateRewardsStatus(");
        Map<String, Object> rewards = buildRewardsMap();
        String rewardsJson = EdoUtilities.objToJsonString(rewards);
        String jsParam = StringEscapeUtils.escapeEcmaScript(rewardsJson);
        jsPushBuilder.append("'").append(jsParam).append("'");
        jsPushBuilder.append(")");
        webView.sendJavascript(jsPushBuilder.toString());
    }

    private Map<String, Object> buildRewardsMap() {
        // The ONE_MONTH_PREMIUM_FREE key matches the feature id that updateRewardsOnServer sends
        // to the server after a purchase.
        Map<String, Object> params = new HashMap<String, Object>();
        UserRewards userRewards = UserRewards.getInstance();
        List<HashMap<String, Object>> invitedFriend = userRewards.getInvitedFriends();
        List<HashMap<String, Object>> acceptFriend = userRewards.getAcceptedFriends();
        params.put("INVITE_FRIEND", invitedFriend);
        params.put("ACCEPT_FRIEND", acceptFriend);
        params.put("ONE_MONTH_PREMIUM_FREE", UserRewards.getInstance().getOneMonthPremium());
        return params;
    }

    private void showProgress() {
        progressDialog.show();
    }

    private void hideProgress() {
        progressDialog.dismiss();
    }

    EdoAjaxCallback rewardsCallback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            handleAjaxResult(url, (String) object, status);
        }

        public void handleAjaxResult(String url, String object,
                                     AjaxStatus status) {
            // The reward is redeemed locally and pushed to the page only on HTTP 200. Whatever the
            // status, the stored purchase outcome decides what follows: 0 shows the
            // congratulations screen, -10 shows an alert with the response body, and anything else
            // shows nothing.
            hideProgress();
            if (status.getCode() == 200) {
                UserRewards.getInstance().redeemOneMonthFree(1);
                pushRewardsStatus();
            }
            if (purchaseResult == 0) {
                showPremiumCongratulations();
            } else if (purchaseResult == -10) {
                EdoDialogHelper.alert(InviteFriendsWebActivity.this, object);
            }
        }


    };

    private void updateRewardsOnServer(String featureId) {
        showProgress();
        // Posts {"userName": ..., "featureId": ...} as a UTF-8 JSON body. AQuery sends an entity
        // stored under the %entity key as the request body, and uiCallback(true) delivers the
        // reply on the main thread. The featureId parameter shadows the field of the same name.
        String url = EdoEnvironment.getServerUrl() + "/rewards/updateUserRewards";
        HashMap<String, Object> params = new HashMap<String, Object>();
        Map<String, String> requestData = new HashMap<String, String>();
        requestData.put("userName", UserManager.getInstance().getUserName());
        requestData.put("featureId", featureId);
        String jsonData = EdoUtilities.objToJsonString(requestData);
        StringEntity entity;
        // If the entity cannot be created, the request is not sent and rewardsCallback never runs.
        try {
            entity = new StringEntity(jsonData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        params.put("%entity", entity);
        rewardsCallback.url(url).type(String.class).uiCallback(true).params(params);
        rewardsCallback.async(AQUtility.getContext());
    }

    /**
     * Static nested class holding its own reference to the activity. The constructor registers the
     * activity as the page's JavaScript interface.
     */
    static class InviteFriendsWebHost extends EdoWebHost {
        InviteFriendsWebActivity activity;

        public InviteFriendsWebHost(InviteFriendsWebActivity activity) {
            super(activity);
            setJSInterface(activity);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // page finished loading
                case 1103: {
                    if (activity.progressBar != null) {
                        activity.progressBar.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }

    private void showPremiumCongratulations() {
        // Confirming the dialog opens SmartTaskActivity with from_premium set and
        // FLAG_ACTIVITY_CLEAR_TOP, then finishes this activity.
        EdoPremiumCongratulationsFragment congratulationsFragment = new EdoPremiumCongratulationsFragment();
        congratulationsFragment.setCallback(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(InviteFriendsWebActivity.this, SmartTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("from_premium", true);
                startActivity(intent);
                finish();
            }
        });
        congratulationsFragment.show(getSupportFragmentManager(), "congratulations");
    }

}
