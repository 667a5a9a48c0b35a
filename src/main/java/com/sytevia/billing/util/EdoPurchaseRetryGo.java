/*
 * Resends a purchase that an earlier attempt left in preferences. retry checks the stored
 * subscription first and, only if that cannot be used, the stored in-app receipt with its account;
 * entries older than RETRY_DURATION or unreadable are deleted. The subscription goes to the
 * upgrade endpoint and the in-app receipt, with a built payload, to the verify endpoint. Each
 * response handler clears its prefs on HTTP 200 and reports through the callback. After an in-app
 * purchase is verified, a new IabHelper is set up to consume it and is then disposed.
 */
package com.sytevia.billing.util;

import android.content.Context;
import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EdoPurchaseRetryGo {
    private Context context;
    private String userName;
    private int accessType;
    private final String purchaseTag = "EdoPurchase";
    private IabHelper iabHelper = null;
    private Purchase pendingPurchase = null;
    /**
     * Compared against the seconds elapsed since the stored date.
     */
    public static final long RETRY_DURATION = 259200l;//60*60*24*3, three days
    private EdoOpHelperCallback purchaseCallback;
    private int requestCode;
    private EdoAjaxCallback subsCallback;
    private EdoAjaxCallback flashBackCallback;


    public EdoPurchaseRetryGo(Context context, String userName, int accessType)
    {
        this.context = context;
        this.userName = userName;
        this.accessType = accessType;
    }

    /**
     * Returns true when a retry was started; the result arrives later through the callback, or
     * immediately if request building fails.
     */
    public boolean retry(int reqCode,EdoOpHelperCallback callback)
    {
        requestCode = reqCode;
        purchaseCallback = callback;
        Purchase purchase = null;
        boolean canRetry = false;
        // Current time in seconds, the same unit as the stored dates it is compared with.
        long current = System.currentTimeMillis()/1000l;
        String str = EdoUtilities.getPref("pendingSubscriptions");
        if(str!=null && str.length()>0)
        {
            long t = EdoUtilities.getPrefLong("pendingSubsDate1");
            // Example: stored date 1,000,000 and current 1,300,000 give 300,000 > 259,200, so both
            // prefs are deleted and nothing is sent.
            if(current-t>RETRY_DURATION)/*check days*/
            {
                EdoUtilities.removePref("pendingSubscriptions");
                EdoUtilities.removePref("pendingSubsDate1");
            }else {
                try {
                    purchase = new Purchase(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An unreadable stored subscription is deleted, so it cannot block later retries.
                if (purchase == null) {
                    EdoUtilities.removePref("pendingSubscriptions");
                    EdoUtilities.removePref("pendingSubsDate1");
                }
                else
                {
                    validateSubsPurchaseReceipt(purchase);
                    // A started subscription retry skips the in-app check for this call.
                    canRetry = true;
                }
            }
        }

        /*
        pending in-app purchase: receipt, account and date are kept in prefs
        and are removed together when expired or unreadable.
        */
        if(canRetry==false) {
            String receipt = EdoUtilities.getPref("pendingConsumes1");
            if (receipt != null && receipt.length() > 0) {
                String account = EdoUtilities.getPref("pendingFlashBackAcct1");
                // Without an account nothing is sent or deleted, and the receipt stays for a later
                // call.
                if(account!=null && account.length()>0)
                {
                    // Key names are read exactly as they are stored, including their spelling.
                    long t = EdoUtilities.getPrefLong("pendingFlackBackDate1");
                    if (current - t > RETRY_DURATION)/*check days*/ {
                        EdoUtilities.removePref("pendingConsumes1");
                        EdoUtilities.removePref("pendingFlashBackAcct1");
                        EdoUtilities.removePref("pendingFlackBackDate1");
                    } else {
                        try {
                            purchase = new Purchase(receipt);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (purchase != null && account != null) {
                            verifyInAppRetry(purchase, account);
                            canRetry = true;
                        } else {
                            EdoUtilities.removePref("pendingConsumes1");
                            EdoUtilities.removePref("pendingFlashBackAcct1");
                            EdoUtilities.removePref("pendingFlackBackDate1");
                        }
                    }
                }
            }
        }

        return canRetry;
    }

    /**
     * Same body as the upgrade request in EdoPurchaseQuery, including the order id fallback; a
     * serialization failure reports PURERR_FAILED at once and keeps the prefs.
     */
    public void validateSubsPurchaseReceipt(Purchase purchase)
    {
        String serverUrl = EdoEnvironment.getServerUrl() + "/persistence/upgradeUser";
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("userName", UserManager.getInstance().getEdoAccessToken());
        body.put("receiptId", purchase.getToken());
        body.put("storeId", "1");
        body.put("productId", purchase.getSku());
        String orderId = purchase.getOrderId();
        if(orderId==null || orderId.length()==0)
            orderId = userName + '-' + purchase.getSku() + '-' + purchase.getPurchaseTime();
        body.put("orderId", orderId);
        body.put("packageName",purchase.getPackageName());
        String entityString = null;
        StringEntity entity = null;
        try {
            entityString = EdoUtilities.objToJsonString(body);
            entity = new StringEntity(entityString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            purchaseCallback.callback(requestCode, EdoPurchaseQuery.PURERR_FAILED, EdoPurchaseBaseHelper.getErrMsg(EdoPurchaseQuery.PURERR_FAILED),null);
            return;
        }
        HashMap<String, HttpEntity> pr = new HashMap<String, HttpEntity>();
        pr.put("%entity", entity);
        // A new handler per request keeps the purchase for reporting its SKU.
        subsCallback = new SubsUpgradeCallback(purchase);
        subsCallback.url(serverUrl).type(String.class).uiCallback(true).params(pr);
        subsCallback.memCache(false).fileCache(false).expire(1000);
        subsCallback.async(AQUtility.getContext());
    }

    /**
     * Builds the payload from the purchase and account through EdoPurchaseBaseHelper; a null
     * payload reports PURERR_FAILED without a request and leaves the prefs in place.
     */
    private void verifyInAppRetry(Purchase purchase, String account)
    {
        String serverUrl = EdoEnvironment.getServerUrl() + "/payment/verifyInAppPurchase";
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("userName", UserManager.getInstance().getEdoAccessToken());
        body.put("receiptId", purchase.getToken());
        body.put("productId", purchase.getSku());
        body.put("orderId", purchase.getOrderId());
        body.put("storeId", "1");
        body.put("packageName", purchase.getPackageName());

        String entityString = null;
        StringEntity entity = null;
        Map<String,Object> payload = EdoPurchaseBaseHelper.inappPayload(purchase, account);
        if(payload==null)
        {
            purchaseCallback.callback(requestCode, EdoPurchaseQuery.PURERR_FAILED, EdoPurchaseBaseHelper.getErrMsg(EdoPurchaseQuery.PURERR_FAILED),null);
            return;
        }
        else
        {
            body.put("payload", payload);
        }

        try {
            entityString = EdoUtilities.objToJsonString(body);
            entity = new StringEntity(entityString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            purchaseCallback.callback(requestCode, EdoPurchaseQuery.PURERR_FAILED, EdoPurchaseBaseHelper.getErrMsg(EdoPurchaseQuery.PURERR_FAILED),null);
            return;
        }
        HashMap<String, HttpEntity> pr = new HashMap<String, HttpEntity>();
        pr.put("%entity", entity);
        flashBackCallback = new InAppVerifyCallback(purchase, account);
        flashBackCallback.url(serverUrl).type(String.class).uiCallback(true).params(pr);
        flashBackCallback.memCache(false).fileCache(false).expire(1000);
        flashBackCallback.async(AQUtility.getContext());
    }

    /**
     * A failed setup ends quietly, with no consume and no callback.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener(){
        @Override
        public void onIabSetupFinished(IabResult result) {
            if(result==null || result.isSuccess()==false){
                return;
            }else{
                // pendingPurchase was set by startConsumeSetup before setup began.
                iabHelper.consumeAsync(pendingPurchase, consumeListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener(){

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Disposes the helper made for this single consume, whatever the result, and clears
            // the pending purchase.
            if(iabHelper!=null) {
                iabHelper.dispose();
                iabHelper = null;
            }
            pendingPurchase = null;
        }
    };

    /**
     * Response handler for a resent subscription.
     */
    class SubsUpgradeCallback extends EdoAjaxCallback
    {
        Purchase purchase = null;
        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            onSubsVerified(url, (String)object, status);
        }

        public SubsUpgradeCallback(Purchase purchase)
        {
            this.purchase = purchase;
        }

        public void onSubsVerified(String url, String response, AjaxStatus status)
        {
            int httpCode = status.getCode();
            if (httpCode == 200)
            {
                // Success deletes the stored subscription so it is not resent, and reports its SKU
                // under "subs".
                EdoUtilities.removePref("pendingSubscriptions");
                EdoUtilities.removePref("pendingSubsDate1");
                HashMap<String, Object> pr =new HashMap<String, Object>();
                pr.put("subs", purchase.getSku());
                purchaseCallback.callback(requestCode, EdoPurchaseQuery.PURERR_OK,"", pr);
            }
            else
            {
                int errCode = EdoPurchaseQuery.PURERR_FAILED;
                String err = null;
                // These AQuery status codes are treated as no network; the prefs are kept so a
                // later retry can resend.
                if(httpCode==-101||httpCode==-102||httpCode==-103)
                {
                    err = "Network not available, system will retry later!";
                    errCode = -14;
                }
                else
                {
                    // Otherwise the message comes from the JSON "errorMessage" in the error body;
                    // a parse failure or empty text falls back to the generic message.
                    try {
                        String strErr = status.getError();
                        JSONObject jsonObj = new JSONObject(strErr);
                        err = jsonObj.getString("errorMessage");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(TextUtils.isEmpty(err))
                    {
                        err = EdoPurchaseBaseHelper.getErrMsg(EdoPurchaseQuery.PURERR_FAILED);
                    }
                }
                purchaseCallback.callback(requestCode, errCode, err, null);
            }
        }
    }

    class InAppVerifyCallback extends EdoAjaxCallback
    {
        private Purchase purchase = null;
        private String accountId = null;

        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            onFlashBackVerified(url, (String)object, status);
        }

        public InAppVerifyCallback(Purchase purchase, String account)
        {
            this.purchase = purchase;
            this.accountId = account;
        }
        /**
         * HTTP 200 deletes all three in-app prefs, starts consumption and reports success with
         * accountId and productId; consumption finishes after the callback. Any other status
         * records "purchaseError", reports -10 and keeps the prefs.
         */
        public void onFlashBackVerified(String url, String response, AjaxStatus status)
        {
            int httpCode = status.getCode();
            if (httpCode == 200)
            {
                EdoUtilities.removePref("pendingConsumes1");
                EdoUtilities.removePref("pendingFlashBackAcct1");
                EdoUtilities.removePref("pendingFlackBackDate1");
                HashMap<String, Object> pr =new HashMap<String, Object>();
                String id = purchase.getSku();
                pr.put("accountId", accountId);
                pr.put("productId", id);
                startConsumeSetup(purchase);
                purchaseCallback.callback(requestCode, EdoPurchaseQuery.PURERR_OK,"", pr);
            }
            else
            {
                EdoUtilities.setPref("purchaseError","1");
                purchaseCallback.callback(requestCode, -10, EdoPurchaseBaseHelper.getErrMsg(-10),null);
            }
        }
    }

    /**
     * Needs the context given to the constructor; the key comes from Security as in
     * EdoPurchaseQuery.
     */
    private void startConsumeSetup(Purchase purchase)
    {
        pendingPurchase = purchase;
        Context appctx = context.getApplicationContext();
        String publicKey = Security.getPubKey(appctx);
        iabHelper = new IabHelper(appctx, publicKey);
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(setupListener);
    }
}
