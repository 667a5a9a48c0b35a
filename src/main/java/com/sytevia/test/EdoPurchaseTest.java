/*
 * Runs one purchase at a time through IabHelper and a backend server, and reports the outcome
 * through an EdoOpHelperCallback with a PURERR_* code and a message. subsPurchase or inappPurchase
 * stores the SKU, request code, callback and type, and starts billing setup on first use. It then
 * launches the purchase flow with the user name as developer payload. The host activity must
 * forward onActivityResult so that purchaseListener fires. Subscriptions then go to the server
 * upgrade call, while in-app products are verified by the server and then consumed. All listeners
 * share the per-request fields, so a new request overwrites the state of the previous one.
 */
package com.sytevia.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.IabHelper;
import com.sytevia.billing.util.IabResult;
import com.sytevia.billing.util.Inventory;
import com.sytevia.billing.util.Purchase;
import com.sytevia.billing.util.Security;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * In-app purchase and subscription flow built on IabHelper.
 */
public class EdoPurchaseTest {
    public static final String TAG = "EdoPurchaseHelper";

    /**
     * Result codes passed to the callback: zero is success and every failure is negative.
     * getErrMsg turns them into user text, and toPurchaseError maps billing responses onto them.
     */
    public static final int PURERR_OK = 0;
    public static final int PURERR_FAILED = -1;
    public static final int PURERR_SERVICE_ERROR = -2;
    public static final int PURERR_SERVICE_NOT_SUPPORT = -3;
    public static final int PURERR_SERVICE_DISPOSED = -4;
    public static final int PURERR_USER_CANCELED = -5;
    public static final int PURERR_BILLING_ERR = -6;
    public static final int PURERR_ITEM_UNAVAILABLE = -7;
    public static final int PURERR_ITEM_ALREADY_OWNED = -8;
    public static final int PURERR_EDO_AUTH_ERROR = -9;
    public static final int PURERR_EDO_SERVER_ERROR = -10;
    public static final int PURERR_EDO_PAYMENT_REQUIRED = -11;

    private Activity activity;
    /**
     * Set to null by onDestroy or dispose. The setup, inventory and purchase listeners and
     * onActivityResult check it first and report PURERR_SERVICE_DISPOSED instead of using it.
     */
    private IabHelper iabHelper;
    private String sku;
    /**
     * Used both as the request code given to launchPurchaseFlow and as the code echoed back with
     * every callback.
     */
    private int reqCode;
    //temp storage for test
    private Map<String, Object> extras;
    private String payloadValue;
    private int purchaseType;//1, subscription, 2, in-app product
    private EdoOpHelperCallback callback;
    private String userName = null;
    /**
     * Becomes true only after a successful setup, so later purchases skip startSetup and go
     * straight to the flow.
     */
    private boolean setupDone = false;
    /**
     * Set when an inventory query finds an owned in-app product. The consume listener then clears
     * it and launches the new purchase instead of reporting success.
     */
    private boolean consumePending = false;

    /**
     * Runs after startSetup. A failed setup ends the request with PURERR_SERVICE_ERROR and leaves
     * setupDone false, so the next purchase call tries setup again.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            if (iabHelper == null) {
                callback.callback(reqCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
            } else if (!result.isSuccess()) {
                callback.callback(reqCode, PURERR_SERVICE_ERROR, getErrMsg(PURERR_SERVICE_ERROR), null);
            }
            else {
                setupDone = true;
                startPurchaseFlow();
            }
        }
    };

    /**
     * Handles an existing purchase of the current SKU found by an inventory query. A subscription
     * bought under this user name is sent to upgradeUser, and one with another payload is reported
     * as already owned. An owned in-app product is verified and consumed first, with
     * consumePending set so that consumption leads into the new purchase. When nothing is owned,
     * the flow starts directly.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (iabHelper == null) {
                callback.callback(reqCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
                return;
            }
            if (result.isFailure()) {
                callback.callback(reqCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
                return;
            }
            Purchase purchase = null;
            if (inventory != null) {
                purchase = inventory.getPurchase(sku);
            }

            if (purchase != null) {

                if (purchaseType == 1) {
                    if (verifyDeveloperPayload(purchase)) {
                        upgradeUser(purchase);
                    } else {
                        callback.callback(reqCode, PURERR_ITEM_ALREADY_OWNED, getErrMsg(PURERR_ITEM_ALREADY_OWNED), null);
                    }

                } else {

                    consumePending = true;
                     verifyPurchase(purchase);
                }
            } else {
                startPurchaseFlow();
            }
        }
    };

    /**
     * Runs after handleActivityResult. A billing failure is translated by toPurchaseError; for
     * example, a response of 7 becomes PURERR_ITEM_ALREADY_OWNED with the text "You have already
     * owned the item." A success must carry this user name as payload and match the requested SKU
     * before it goes to upgradeUser or verifyPurchase.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (iabHelper == null) {
                callback.callback(reqCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
                return;
            }

            if (result.isFailure()) {
                int iabErrCode = result.getResponse();
                int errCode = toPurchaseError(iabErrCode);
                callback.callback(reqCode, errCode, getErrMsg(errCode), null);
                return;
            }

            if (verifyDeveloperPayload(purchase)) {
                if (purchase.getSku().equals(sku)) {
                    if (purchaseType == 1) {
                        upgradeUser(purchase);
                    } else {
                        // verifyPurchase replaces this entry with the JSON payload, and
                        // consumeListener removes it.
                        EdoUtilities.setPref(sku, payloadValue); //save the payload into local storage.
                        verifyPurchase(purchase);
                    }

                } else {//unknown item
                    callback.callback(reqCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);

                }
            } else {
                callback.callback(reqCode, PURERR_EDO_AUTH_ERROR, getErrMsg(PURERR_EDO_AUTH_ERROR), null);
            }
        }
    };

    /**
     * Only status 200 counts as success. Otherwise the error text is parsed as JSON for
     * errorMessage; if parsing fails or the field is empty, the generic failure text is used. The
     * purchaseError pref is set to 1 before PURERR_FAILED is reported.
     */
    EdoAjaxCallback upgradeCallback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, Object json, AjaxStatus status) {
            onUpgradeResult(url, (String) json, status);
        }

        public void onUpgradeResult(String url, String json, AjaxStatus status) {

            if (status.getCode() == 200) {
                callback.callback(reqCode, PURERR_OK, getErrMsg(PURERR_OK), null);
            } else {
                String strError = status.getError();
                String msg = null;
                try {
                    JSONObject errObj = new JSONObject(strError);
                    msg = errObj.getString("errorMessage");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(msg)) {
                    msg = getErrMsg(PURERR_FAILED);
                }
                EdoUtilities.setPref("purchaseError", "1");
                callback.callback(reqCode, PURERR_FAILED, msg, null);
            }
        }
    };

    /**
     * The pref entry is removed whatever the consume result. Which branch runs depends only on
     * consumePending.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            //consume success or fail, remove the purchase payload from local storage.
            EdoUtilities.removePref(sku);//remove the payload

            if(consumePending){
                consumePending = false;
                startPurchaseFlow();
            } else {
                callback.callback(reqCode, PURERR_OK, getErrMsg(PURERR_OK), null);
            }
        }
    };

    /**
     * On status 200 it consumes the purchase that verifyPurchase stored in pendingPurchase, so
     * that field must be set before the request is sent. Any other status sets the purchaseError
     * pref and ends with PURERR_EDO_SERVER_ERROR.
     */
    EdoAjaxCallback verifyCallback = new EdoAjaxCallback() {

        @Override
    public void callback(String url, Object json, AjaxStatus status) {
            onVerifyResult(url, (String) json, status);
        }

        public void onVerifyResult(String url, String json, AjaxStatus status) {
            if (status.getCode() == 200) {
                iabHelper.consumeAsync(pendingPurchase, consumeListener);
            } else {
                EdoUtilities.setPref("purchaseError", "1");
                callback.callback(reqCode, PURERR_EDO_SERVER_ERROR, getErrMsg(PURERR_EDO_SERVER_ERROR), null);
            }
        }
    };
    private Purchase pendingPurchase;

    /**
     * Builds IabHelper from the application context and the key from Security.getPubKey. Setup is
     * deferred to the first purchase call. userName becomes the developer payload that every
     * purchase is launched with and checked against.
     */
    public EdoPurchaseTest(Activity activity, String userName) {
        this.activity = activity;
        this.userName = userName;
        Context ctx = activity.getApplicationContext();
        String base64EncodedPublicKey = Security.getPubKey(ctx);
        iabHelper = new IabHelper(ctx, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(false);
    }

    /**
     * onDestroy and dispose do the same work. Afterwards the helper is null, and the checked
     * listeners and onActivityResult report PURERR_SERVICE_DISPOSED.
     */
    public void onDestroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    public void dispose() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. It returns whatever
     * handleActivityResult returns, and that call is what delivers results to purchaseListener.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null) {
            callback.callback(reqCode, PURERR_SERVICE_DISPOSED, getErrMsg(PURERR_SERVICE_DISPOSED), null);
            return false;
        }
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request with type 1. If setup already succeeded it goes straight to the flow;
     * otherwise setupListener starts the flow after setup.
     */
    public void subsPurchase(String sku, int reqCode, EdoOpHelperCallback callback) {
        this.sku = sku;
        this.reqCode = reqCode;
        this.callback = callback;
        purchaseType = 1;//subscription
        if(setupDone){
            startPurchaseFlow();
        } else {
            iabHelper.startSetup(setupListener);
        }
    }

    /**
     * Same as subsPurchase but with type 2. extras is later sent as the emailAccounts entry of the
     * verification payload.
     */
    public void inappPurchase(String sku, int reqCode, EdoOpHelperCallback callback, Map<String, Object> extras) {
        this.sku = sku;
        this.reqCode = reqCode;
        this.callback = callback;
        purchaseType = 2;
        this.extras = extras;
        if(setupDone){
            startPurchaseFlow();
        } else {
            iabHelper.startSetup(setupListener);
        }
    }

    /**
     * Accepts a purchase only when its developer payload equals the constructor's userName, the
     * same value that launchPurchaseFlow sends.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return userName.equals(payload);
    }

    private void startPurchaseFlow() {
        // The support check applies only to subscriptions; in-app purchases launch without it.
        if (!iabHelper.subscriptionsSupported() && purchaseType == 1) {
            callback.callback(reqCode, PURERR_SERVICE_NOT_SUPPORT, getErrMsg(PURERR_SERVICE_NOT_SUPPORT), null);
        } else {
            // Type 1 maps to the subs item type and type 2 to inapp; any other value leaves an
            // empty string.
            String iabSku = "";
            if (purchaseType == 1) {
                iabSku = "subs";
            } else if (purchaseType == 2) {
                iabSku = "inapp";
            }
            try {
                iabHelper.launchPurchaseFlow(activity, sku, iabSku, reqCode, purchaseListener, userName);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    // Maps billing / IabHelper response codes to PURERR_* codes.
    private static int toPurchaseError(int errCode) {
        // Negative cases are IabHelper codes and the rest are billing responses, as the method
        // comment says. For example, -1005 and 1 both give PURERR_USER_CANCELED, and any unlisted
        // code falls to PURERR_FAILED.
        switch (errCode) {
            case -1010:
            case -1008:
            case -1007:
            case -1006:
            case -1004:
            case -1003:
            case -1002:
            case -1001:
            case -1000:
                return PURERR_FAILED;
            case -1009:
                return PURERR_SERVICE_NOT_SUPPORT;
            case -1005:
            case 1:
                return PURERR_USER_CANCELED;
            case 0:
                return PURERR_OK;
            case 3:
                return PURERR_BILLING_ERR;
            case 4:
            case 8:
                return PURERR_ITEM_UNAVAILABLE;
            case 5:
            case 6:
            case 7:
                return PURERR_ITEM_ALREADY_OWNED;
            default:
                return PURERR_FAILED;

        }
    }

    /**
     * Posts the purchase token, SKU, order id and package name as a UTF-8 JSON body. The userName
     * field carries the UserManager access token, not the constructor's userName. A serialization
     * failure ends the request with PURERR_FAILED before anything is sent.
     */
    private void upgradeUser(Purchase purchase) {
        String url = EdoEnvironment.getServerUrl() + "/persistence/upgradeUser";
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("userName", UserManager.getInstance().getEdoAccessToken());
        entity.put("receiptId", purchase.getToken());
        entity.put("storeId", "1");
        entity.put("productId", purchase.getSku());
        entity.put("orderId", purchase.getOrderId());

        String packageName = purchase.getPackageName();
        entity.put("packageName", packageName);
        StringEntity baseData = null;
        try {
            String baseDataJson = EdoUtilities.objToJsonString(entity);
            baseData = new StringEntity(baseDataJson, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(reqCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        // %entity is the AQuery key for a raw request entity, so the JSON becomes the request body
        // rather than form fields.
        params.put("%entity", baseData);

        upgradeCallback.url(url).type(String.class).uiCallback(true).params(params);
        // Caching is turned off so that every upgrade reaches the server.
        upgradeCallback.memCache(false).fileCache(false);
        upgradeCallback.expire(1000);
        upgradeCallback.async(AQUtility.getContext());
    }

    /**
     * Builds the same receipt fields as upgradeUser plus a nested payload of email accounts,
     * flashback months, locale and SKU. It stores that payload as JSON, then posts the whole body
     * for server verification.
     */
    private void verifyPurchase(Purchase purchase) {
        String url = EdoEnvironment.getServerUrl() + "/payment/verifyInAppPurchase";
        Map<String, Object> entity = new HashMap<String, Object>();
        entity.put("userName", UserManager.getInstance().getEdoAccessToken());
        entity.put("receiptId", purchase.getToken());
        String sku = purchase.getSku();
        entity.put("productId", sku);
        entity.put("orderId", purchase.getOrderId());
        entity.put("storeId", "1");
        String packageName = purchase.getPackageName();
        entity.put("packageName", packageName);

        Map<String, Object> payloadMap = new HashMap<String, Object>();
        payloadMap.put("emailAccounts", extras);
        // The month count comes from the SKU: the two _01 SKUs give 12, the two _05 SKUs give 60,
        // and any other SKU is logged and given 3.
        if ("flashback_01".equals(sku) || "sf_flashback_01".equals(sku)) {
            payloadMap.put("flashbackMonths", 12);
        } else if ("flashback_05".equals(sku) || "sf_flashback_05".equals(sku)) {
            payloadMap.put("flashbackMonths", 60);
        } else {
            EdoLog.w(TAG, "sku is not support:" + sku);
            payloadMap.put("flashbackMonths", 3);
        }
        payloadMap.put("locale", EdoUtilities.getLocale());
        payloadMap.put("productId", sku);
        entity.put("payload", payloadMap);

        String payload = EdoUtilities.objToJsonString(payloadMap);
        // Keyed by this.sku, the requested SKU, rather than the local sku read from the purchase;
        // consumeListener removes the same key.
        EdoUtilities.setPref(this.sku, payload);
        StringEntity baseData;
        try {
            String jsonStr = EdoUtilities.objToJsonString(entity);
            baseData = new StringEntity(jsonStr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            callback.callback(reqCode, PURERR_FAILED, getErrMsg(PURERR_FAILED), null);
            return;
        }

        // Assigned only after the body is built, so a serialization failure leaves the earlier
        // pending purchase in place.
        pendingPurchase = purchase;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", baseData);
        verifyCallback.url(url).type(String.class).uiCallback(true).params(params);
        verifyCallback.memCache(false).fileCache(false);
        verifyCallback.expire(1000);
        verifyCallback.async(AQUtility.getContext());
    }

    /**
     * Codes without a case, such as PURERR_ITEM_UNAVAILABLE, PURERR_SERVICE_DISPOSED or
     * PURERR_EDO_PAYMENT_REQUIRED, keep the default text "Failed".
     */
    public String getErrMsg(int errCode) {
        String msg = "Failed";
        switch (errCode) {
            case PURERR_OK:
                msg = "OK";
                break;
            case PURERR_USER_CANCELED:
                msg = "User canceled.";
                break;
            case PURERR_SERVICE_ERROR:
                msg = "Please check your google account or upgrade google play service!";
                break;
            case PURERR_BILLING_ERR:
                msg = "Billing failed. Please check your account!";
                break;
            case PURERR_EDO_SERVER_ERROR:
                msg = "Server or Network error. Please back to smart list and refresh!";
                break;
            case PURERR_FAILED:
                msg = "Oops! Purchase failed!";
                break;
            case PURERR_ITEM_ALREADY_OWNED:
                msg = "You have already owned the item.";
                break;
            case PURERR_SERVICE_NOT_SUPPORT:
                msg = "Please upgrade google play service!";
                break;
            case PURERR_EDO_AUTH_ERROR:
                msg = "Authenticity verification failed";
                break;
        }

        return msg;
    }

}
