/*
 * Hosts a bundled HTML page in a web view and lets the page's JavaScript drive native actions such
 * as purchases and navigation. onCreate builds the web host and view, shows a loading dialog and
 * reads the feature id and flags from the intent extras. The data service is then handed to
 * callback, which builds the page URL from screen size, user and promo query parameters and loads
 * it. The page calls performSelector, which moves to the UI thread and reflectively runs a public
 * method of this class by name, such as JSPurchase. A purchase creates one of two helpers and
 * shows a cancelable progress dialog; it ends in purchaseCallback, which releases the helpers,
 * dismisses the dialog and reports the outcome.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;

public class BusinessWebActivity extends BaseActivity implements IEdoDataCallback{
    /**
     * Path appended either to the local HTML folder or to the asset base in callback, so the page
     * resolves to ".../html/business.html" in either location.
     */
    public static final String businessWebUrl = "/html/business.html";
    EdoWebView webView;
    BusinessWebHost webHost;
    IEdoDataService dataService;
    String url;
    ViewGroup container;
    /**
     * Parsed from the FEATURE_ID extra, which may arrive as a String or an Integer; it stays 0
     * when absent or unparsable, and a nonzero value makes back close the activity directly.
     */
    int featureId;
    EdoProgressDialog progressDialog;
    EdoPurchaseHelper purchaseHelper;
    EdoLoadingDialogFragment loadingDialog;
    EdoPurchaseSMHelper smPurchaseHelper;
    private String productId;
    public static final String FEATURE_ID = "featureId";
    public static final String IS_BACK_DIRECTLY = "backDirectly";
    public static final String IS_ACTIVITY_RESULT = "is_activity_result";
    /**
     * Set by JSPurchase from the page and used only for purchase reporting.
     */
    String purchaseFeatureId;
    /**
     * Time of the last accepted JSPurchase call, used to drop repeated taps within one second.
     */
    long lastPurchaseClickTime = 0;

    /**
     * Shared completion for both purchase helpers. It first disposes the helpers and hides the
     * progress dialog, then branches on result: 0 shows the congratulations fragment and reloads
     * application data, -10 shows resultObject as an alert, and any other value toasts
     * resultObject or a fallback message. Reporting runs afterwards for every outcome.
     */
    EdoOpHelperCallback purchaseCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(final int request, final int result, final String resultObject, final HashMap<String, Object> extras) {
            releasePurchaseHelpers();
            progressDialog.dismiss();
            if (result == 0) {
                EdoPremiumCongratulationsFragment congratulationsFragment = new EdoPremiumCongratulationsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                congratulationsFragment.setArguments(bundle);
                congratulationsFragment.setCallback(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When started for a result, the caller receives RESULT_OK; otherwise the
                        // user returns to SmartTaskActivity, with activities above it cleared.
                        if (fromActivityResult) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            Intent intent = new Intent(BusinessWebActivity.this, SmartTaskActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from_premium", true);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
                congratulationsFragment.show(getSupportFragmentManager(), "congratulations");
                // dataService is null until the service callback arrives, so a purchase that
                // finishes before that skips the reload.
                if (dataService != null) {
                    dataService.loadApplication(3, null);
                }
            } else if (result == -10) {
                EdoDialogHelper.alert(BusinessWebActivity.this, resultObject);
            } else if (resultObject != null) {
                EdoDialogHelper.toast(resultObject);
            } else {
                EdoDialogHelper.toast("Oops! Purchase failed!");
            }

            if (result == 0) {
                EdoReporting.logPurchaseSuccess(productId, String.valueOf(featureId), purchaseFeatureId, null);
            } else {
                EdoReporting.logPurchaseError(productId, String.valueOf(featureId), purchaseFeatureId, null, String.valueOf(result));
            }
        }
    };

    /**
     * Cancelling the progress dialog drops the helpers without waiting for purchaseCallback.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            progressDialog.dismiss();
            releasePurchaseHelpers();
        }
    };
    boolean fromActivityResult;
    boolean backToSmartList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_web);
        container = (ViewGroup) findViewById(R.id.activity_premium_web_container);
        // The host registers this activity as the JavaScript interface in its constructor, so it
        // must exist before attachWebview.
        webHost = new BusinessWebHost(this);
        webView = new EdoWebView(this);
        webView.attachWebview(webHost, container);
        // The loading dialog stays up until the host receives message 1103.
        loadingDialog = EdoDialogHelper.loading();
        loadingDialog.show(getSupportFragmentManager(), "loading");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The raw value is read so that both String and Integer forms are accepted; for
            // example, "12" parses to 12, while "abc" prints the exception and leaves featureId at
            // 0.
            Object temp = bundle.get(FEATURE_ID);
            if (temp != null) {
                if (temp instanceof String) {
                    try {
                        featureId = Integer.parseInt((String) temp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (temp instanceof Integer) {
                    featureId = (Integer) temp;
                }
            }
            fromActivityResult = bundle.getBoolean(IS_ACTIVITY_RESULT);
            backToSmartList = bundle.getBoolean("backToSmartList");
        }

        progressDialog = new EdoProgressDialog(this);
        progressDialog.setCancelable(true);
        // Passes this activity so that the service reaches callback; the page is loaded there, not
        // here.
        EdoApplication.getDataService(this);
        webHost.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helpers may still be alive if the activity is destroyed in the middle of a purchase.
        if (purchaseHelper != null) {
            purchaseHelper.onDestroy();
        }

        if (smPurchaseHelper != null) {
            smPurchaseHelper.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // With a nonzero featureId the activity closes at once; otherwise the page handles back
        // through its backClicked function.
        if (featureId != 0) {
            finish();
        } else {
            webView.sendJavascript("EDO.premium.backClicked();");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
        boolean handled = false;
        // The result goes first to the Google Play helper and then to the other helper; only
        // results that neither claims reach the superclass.
        if (purchaseHelper != null && purchaseHelper.onActivityResult(requestCode, resultCode, intent)) {
            handled = true;
        } else if (smPurchaseHelper != null && smPurchaseHelper.onActivityResult(requestCode, resultCode, intent)) {
            handled = true;
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void callback(int request, Object resultObject) {
        // Skips building the page if the activity was already destroyed by the time the service
        // arrives.
        if (!destroyed) {
            dataService = (IEdoDataService) resultObject;
            File folder = EdoUtilities.getHTMLFolder();
            // Prefers the page in the HTML folder when asset resources are not forced and the file
            // exists there; otherwise it falls back to the bundled asset copy.
            if (!EdoEnvironment.USE_ASSET_RES && folder != null
                    && new File(folder, businessWebUrl).exists()) {
                url = "file://" + EdoUtilities.getHTMLFolder().getAbsolutePath() + businessWebUrl;
            } else {
                url = "file:///android_asset/edong" + businessWebUrl;
            }
            // Converts pixels to dip; for example, 1080 px wide at density 3.0 gives 360.
            int width = (int) (EdoUtilities.getScreenWidth(this) / EdoUtilities.getScreenDip(this));
            int height = (int) (EdoUtilities.getScreenHeight(this) / EdoUtilities.getScreenDip(this));
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // Takes the status bar offset from the visible frame and defaults to 38 px when the
            // frame top is 0. The offset is subtracted in dip: 2400 px tall with a 72 px top at
            // 3.0 gives 800 - 24 = 776.
            int top = rect.top > 0 ? rect.top : 38;
            height -= (int) (top / EdoUtilities.getScreenDip(this));
            String firstName = dataService.getUserInfo(1);
            String lastName = dataService.getUserInfo(2);

            // promo is 1 under the free trial model and 0 otherwise.
            final int promo = EdoUtilities.isFreeTrialModel() ? 1 : 0;
            long accountCreateTime = dataService.getUserCreateTime();
            long startTime = EdoConfig.getInstance().getConfigLong("androidPromoStarts");
            long endTime = EdoConfig.getInstance().getConfigLong("androidPromoEnds");
            int accountType = dataService.getAccessType();
            String cohort = dataService.getUserInfo(8);
            String deviceModel = EdoUtilities.getDeviceType();
            // The first name, last name and device model are URI-encoded; cohort and app version
            // are inserted as returned.
            url = String.format("%s?osType=android&screenWidth=%d&screenHeight=%d&appVersion=%s&accessType=%d&firstName=%s&lastName=%s&cohort=%s&deviceModel=%s&featureId=%d&promo=%d&createTime=%d&androidPromoStarts=%d&androidPromoEnds=%d",
                    url, width, height, EdoUtilities.getAppVersionName(), accountType, Uri.encode(firstName), Uri.encode(lastName), cohort, Uri.encode(deviceModel), featureId, promo,
                    accountCreateTime, startTime, endTime);
            webView.loadUrl(url);
        }
    }

    @JavascriptInterface
    public void performSelector(final String action) {
        // Runs the selector directly when already on the UI thread and otherwise posts it there,
        // because selectors start activities and show dialogs.
        if (AQUtility.isUIThread()) {
            invokeSelector(action);
        } else {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    invokeSelector(action);
                }
            });
        }
    }

    /**
     * Two-argument form; JSPurchase is reached through this overload.
     */
    @JavascriptInterface
    public void performSelector(final String action, final String param) {
        if (AQUtility.isUIThread()) {
            invokeSelector(action, param);
        } else {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    invokeSelector(action, param);
                }
            });
        }
    }

    /**
     * Three-argument form, forwarding two String parameters to the named method.
     */
    @JavascriptInterface
    public void performSelector(final String action, final String param1, final String param2) {
        if (AQUtility.isUIThread()) {
            invokeSelector(action, param1, param2);
        } else {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    invokeSelector(action, param1, param2);
                }
            });
        }
    }

    // Invokes the method named by the first parameter, passing the remaining ones as String arguments
    private void invokeSelector(String... params) {
        try {
            int length = params.length;
            if (length < 1) {
                EdoLog.e("PremiumWebActivity", "Javascript called performSelector with no arguments");
            } else {
                // With only a method name, paramClasses stays null, which getDeclaredMethod treats
                // as a no-argument lookup; otherwise there is one String.class for each remaining
                // argument.
                Class<?>[] paramClasses = null;
                if (length > 1) {
                    paramClasses = new Class[length - 1];
                    for (int i = 0; i < length - 1; i++) {
                        paramClasses[i] = String.class;
                    }
                }

                String method = params[0];
                // Colons are stripped, so a selector such as "JSPurchase::" maps to JSPurchase.
                method = method.replaceAll(":", "");
                // getDeclaredMethod searches only this runtime class, not its superclasses; an
                // unknown name or signature throws, and the exception is caught and printed below.
                Method m = this.getClass().getDeclaredMethod(method, paramClasses);
                // Only public methods may run, which keeps private methods such as
                // leaveToSmartTasks out of the page's reach.
                if (!Modifier.isPublic(m.getModifiers())) {
                    EdoLog.e("PremiumWebActivity", "Javascript called performSelector with a non-public method: " + method);
                    return;
                }
                // Passes the arguments after the name; for example, ["JSPurchase", "p", "f"]
                // invokes JSPurchase("p", "f").
                m.invoke(this, (Object[]) Arrays.copyOfRange(params, 1, length));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to SmartTaskActivity only when the backToSmartList extra was set, and finishes in
     * every case.
     */
    private void leaveToSmartTasks() {
        if (backToSmartList) {
            Intent intent = new Intent(this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    public void JSDismissView() {
        leaveToSmartTasks();
    }

    /**
     * Debounces the tap and records the product and feature ids. It then either asks a temporary
     * account to sign up or log in, or starts a purchase through the provider chosen by plan type.
     */
    public void JSPurchase(String afs_productId, String afs_purchaseFeatureId) {
        // For example, a second tap 400 ms after an accepted one is ignored and does not reset the
        // timestamp.
        if (System.currentTimeMillis() - lastPurchaseClickTime < 1000) {
            EdoLog.d(TAG, "skip button click in 1 s");
            return;
        } else {
            lastPurchaseClickTime = System.currentTimeMillis();
            EdoLog.d(TAG, "process button click after 1 s");
        }
        productId = afs_productId;
        purchaseFeatureId = afs_purchaseFeatureId;

        // A temporary account gets a confirm dialog instead of a purchase; the positive button
        // opens SignupOrLoginActivity.
        if (UserManager.getInstance().isTemporaryAccount()) {
            String message = "You must create or log in to an Exampleco account before purchasing Business Services.";
            EdoDialogHelper.confirm(this, message, new SimpleFragmentDialogCallback() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(BusinessWebActivity.this, SignupOrLoginActivity.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                }
            });
        } else {
            int planType = 1;//0 monthly, 1 other plans
            // Product ids containing "month" get a choice of payment provider; every other id,
            // including null, goes straight to Google Play.
            if (productId != null && (productId.contains("month"))) {
                planType = 0;
            }

            if (planType == 0) {
                showPaymentOptions(productId, planType, afs_purchaseFeatureId);
            } else if (planType == 1) {
                purchaseWithGooglePlay(productId, planType, afs_purchaseFeatureId);
            }
        }
    }

    /**
     * Offers two providers: index 0 uses the Samsung helper and index 1 the Google Play helper,
     * both ending in purchaseCallback, while negative indexes do nothing. The featureId parameter
     * shadows the field and carries the page's purchase feature id.
     */
    private void showPaymentOptions(final String productId, final int planType, final String featureId) {
        EdoDialogHelper.actionSheet(this, "Choose Payment Option", new String[]{"Samsung", "Google Play"}, -1, new SimpleFragmentDialogCallback() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which >= 0) {
                    if (which == 0) {
                        try {
                            EdoReporting.logPurchaseButtonTapped(productId, featureId, featureId, null);
                            // The cancel listener is installed before the dialog is shown, so a
                            // user cancel releases the new helper.
                            progressDialog.setOnCancelListener(cancelListener);
                            progressDialog.show();
                            String edoAccessToken = UserManager.getInstance().getUserName();
                            smPurchaseHelper = new EdoPurchaseSMHelper(BusinessWebActivity.this, edoAccessToken);
                            smPurchaseHelper.subsPurchase(productId, planType, purchaseCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (which == 1) {
                        try {
                            EdoReporting.logPurchaseButtonTapped(productId, featureId, featureId, null);
                            progressDialog.setOnCancelListener(cancelListener);
                            progressDialog.show();
                            String edoAccessToken = UserManager.getInstance().getUserName();
                            purchaseHelper = new EdoPurchaseHelper(BusinessWebActivity.this, edoAccessToken);
                            purchaseHelper.subsPurchase(productId, planType, purchaseCallback);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same steps as the Google Play option of the action sheet, used for non-monthly plans.
     */
    private void purchaseWithGooglePlay(String productId, int planType, String featureId) {
        try {
            EdoReporting.logPurchaseButtonTapped(productId, featureId, featureId + "", null);
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.show();
            String edoAccessToken = UserManager.getInstance().getUserName();
            purchaseHelper = new EdoPurchaseHelper(BusinessWebActivity.this, edoAccessToken);
            purchaseHelper.subsPurchase(productId, planType, purchaseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void JSGotoInviteScreen() {
        Intent intent = new Intent(this, InviteFriendsWebActivity.class);
        startActivity(intent);
    }

    /**
     * Opens a new instance of this activity without extras, so its featureId is 0.
     */
    public void JSGotoBusinessScreen() {
        Intent intent = new Intent(this, BusinessWebActivity.class);
        startActivity(intent);
    }

    public void JSRequestContactsList() {
        Intent intent = new Intent(this, ContactRequestActivity.class);
        startActivity(intent);
    }

    public void JSContactsBackup() {
        Intent intent = new Intent(this, ContactRequestActivity.class);
        startActivity(intent);
    }

    /**
     * Returns its argument unchanged.
     */
    public static final int fixFeatureId(int featureId) {
        return featureId;
    }

    /**
     * Disposes and clears both helpers; because purchaseCallback and the cancel listener call
     * this, the next purchase creates a fresh helper.
     */
    private void releasePurchaseHelpers() {
        if (purchaseHelper != null) {
            purchaseHelper.dispose();
            purchaseHelper = null;
        }
        if (smPurchaseHelper != null) {
            smPurchaseHelper.dispose();
            smPurchaseHelper = null;
        }
    }

    /**
     * Web host that registers the activity as the page's JavaScript interface and closes the
     * activity's loading dialog on message 1103.
     */
    static class BusinessWebHost extends EdoWebHost {
        BusinessWebActivity activity;

        public BusinessWebHost(BusinessWebActivity contextValue) {
            super(contextValue);
            setJSInterface(contextValue);
            activity = contextValue;
        }

        @Override
        public void handleMessage(Message msg) {
            // Base handling runs first for every message.
            super.handleMessage(msg);

            switch (msg.what) {
                case 1103:
                    activity.loadingDialog.dismiss();
                    break;
            }
        }
    }
}
