/*
 * Checks the billing inventory for purchases owned by the given user, reports what it finds to the
 * server, and then calls an EdoOpHelperCallback once. query stores the SKU lists and the callback.
 * It then either starts IabHelper setup or, once setup has succeeded, goes straight to the
 * inventory query. The inventory listener picks at most one subscription, which is posted to the
 * upgrade endpoint, and at most one in-app purchase, which is verified with its stored payload and
 * then consumed. The flags upgradePending and verifyPending join these two asynchronous branches,
 * so the branch that finishes second fires the callback. dispose nulls the helper, and pending
 * listeners check for that.
 */
package com.sytevia.billing.util;

import android.content.Context;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class EdoPurchaseQuery {
    public static final String TAG = "EdoPurchaseQuery";
    /**
     * Result codes handed to callbacks, also used by the retry classes; PURERR_FAILED equals the
     * initial resultCode of -1.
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

    private IabHelper iabHelper;
    private int accessType;
    private String userName;

    /**
     * Set only after a successful setup, so later queries skip startSetup and query the inventory
     * directly.
     */
    private boolean setupDone = false;
    /**
     * Both flags start true and each is cleared when its branch finishes; the final callback fires
     * only once both are false.
     */
    private boolean upgradePending = true;
    private boolean verifyPending = true;
    /**
     * Starts at -1 (PURERR_FAILED) and becomes PURERR_OK only after the upgrade request returns
     * HTTP 200; the setup listener reports this value on failure.
     */
    private int resultCode = -1;
    /**
     * Filled by ValidateInAppReceipt from the stored pref, cleared when verification is rejected,
     * and passed as the map argument of the final callback.
     */
    private HashMap<String, Object> payload = null;
    /**
     * Stays "0" unless the upgrade request returns HTTP 200, when it becomes "1"; it travels as
     * the message argument of the final callback.
     */
    private String serverStatus = "0";
    private EdoOpHelperCallback purchaseCallback;
    private int requestCode;

    private List<String> subsSkus;
    private List<String> inappSkus;
    private List<String> businessSkus;

    /**
     * Builds the helper from the application context and the key from Security; setup is not
     * started here but on the first query.
     */
    public EdoPurchaseQuery(Context context,String userName,int accessType){
        this.userName = userName;
        this.accessType = accessType;
        Context appCtx = context.getApplicationContext();
        String publicKey = Security.getPubKey(appCtx);
        iabHelper = new IabHelper(appCtx, publicKey);
        iabHelper.enableDebugLogging(false);
    }

    /**
     * Nulling the helper is what the listeners test to detect disposal; a second call does
     * nothing.
     */
    public void dispose(){
        if(iabHelper!=null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Fills the default lists; businessSkus is filled only here and is the list searched when
     * accessType is 1.
     */
    public void query(int reqCode, EdoOpHelperCallback callback)
    {
        subsSkus = new ArrayList<String>();
        subsSkus.add("edo_premium_monthly");
        subsSkus.add("edo_premium_annual_01");
        subsSkus.add("edo_premium_monthly_s5");
        subsSkus.add("edo_premium_annually_s5");
        subsSkus.add("edo_premium_monthly_ft30");
        subsSkus.add("edo_premium_annual_3month_free");
        subsSkus.add("edo_premium_annual_newuser");
        // The business SKUs are also part of subsSkus, so with accessType 0 a business
        // subscription matches as well.
        subsSkus.add("edo_business_annual");
        subsSkus.add("edo_business_annual_promo");
        subsSkus.add("edo_business_annual_standard");
        subsSkus.add("edo_business_monthly_promo");
        subsSkus.add("edo_business_monthly_standard");

        inappSkus = new ArrayList<String>();
        inappSkus.add("flashback_01");
        inappSkus.add("flashback_05");
        inappSkus.add("sf_flashback_01");
        inappSkus.add("sf_flashback_05");

        businessSkus = new ArrayList<String>();
        businessSkus.add("edo_business_annual");
        businessSkus.add("edo_business_annual_promo");
        businessSkus.add("edo_business_annual_standard");
        businessSkus.add("edo_business_monthly_promo");
        businessSkus.add("edo_business_monthly_standard");

        query(0, subsSkus, inappSkus, callback);
    }

    /**
     * Both listeners read these fields when they fire, so a call made while another query is still
     * running replaces the lists and the callback that query will use.
     */
    public void query(int reqCode, List<String> subsSkus, List<String> inappSkus, EdoOpHelperCallback callback){
        this.subsSkus = subsSkus;
        this.inappSkus = inappSkus;
        this.requestCode = reqCode;
        purchaseCallback = callback;

        if(this.setupDone==true){
            iabHelper.queryInventoryAsync(this.inventoryListener);
        }else{
            iabHelper.startSetup(setupListener);
        }
    }

    /**
     * Exact string match of the developer payload against userName; a null payload gives false.
     */
    private boolean isPayloadForUser(Purchase purchase){
        String payload = purchase.getDeveloperPayload();
        if(userName.equals(payload))
            return true;
        else
            return false;
    }

    /**
     * A failed or null setup result reports resultCode, which is still -1 unless an earlier
     * upgrade succeeded; on success the inventory query follows.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            /*iabHelper was disposed while setup was running*/
            if(iabHelper==null)
            {
                purchaseCallback.callback(requestCode, resultCode, null, null);
                return;
            }

            if(result==null || result.isSuccess()==false){
                purchaseCallback.callback(requestCode, resultCode, null, null);
            }else{
                setupDone = true;
                iabHelper.queryInventoryAsync(false,inventoryListener);
            }
        }
    };

    /**
     * Chooses the purchases to report and starts the upgrade and verify branches, each of which
     * later clears its pending flag.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener(){
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            /*iabHelper was disposed while the query was running*/
            if(iabHelper==null)
            {
                purchaseCallback.callback(requestCode, PURERR_SERVICE_DISPOSED, null, null);
                return;
            }

            // A failure result or a null inventory ends the query with PURERR_FAILED without
            // touching either pending flag.
            if(result==null || result.isFailure()==true){
                purchaseCallback.callback(requestCode, PURERR_FAILED, null, null);
            }else
            {
                if(inv==null)
                {
                    purchaseCallback.callback(requestCode, PURERR_FAILED, null, null);
                    return;
                }

                Purchase subscription = null;
                // Walks subsSkus in order and keeps the first purchase whose payload equals
                // userName. Example with userName "u1": the first SKU is owned with payload "u2",
                // so it is reset to null and the loop goes on; the next SKU is owned with payload
                // "u1", so the loop breaks and that purchase is upgraded.
                if(accessType==0){
                    Iterator<String> itsk = subsSkus.iterator();
                    while(itsk.hasNext()){
                        String skuname = itsk.next();
                        subscription = inv.getPurchase(skuname);
                        if(subscription!=null) {
                            if(isPayloadForUser(subscription))
                            {
                                break;
                            }
                            else
                            {
                                // Without this reset, a purchase belonging to another user that is
                                // found last would survive the loop and be sent for upgrade.
                                subscription = null;
                            }
                        }
                    }

                    if(subscription!=null)
                    {
                        sendUpgrade(subscription);
                    }
                    else
                    {
                        // With no matching subscription, the upgrade branch counts as done without
                        // any server call.
                        upgradePending = false;
                    }
                }else if(accessType==1)
                {
                    Iterator<String> itsk = businessSkus.iterator();
                    while(itsk.hasNext()){
                        String skuname = itsk.next();
                        subscription = inv.getPurchase(skuname);
                        if(subscription!=null) {
                            if(isPayloadForUser(subscription))
                            {
                                break;
                            }
                            else
                            {
                                subscription = null;
                            }
                        }
                    }

                    if(subscription!=null)
                    {
                        sendUpgrade(subscription);
                    }
                    else
                    {
                        upgradePending = false;
                    }
                }

                // Takes the first in-app SKU that has any purchase; unlike subscriptions, there is
                // no payload check against the user.
                Purchase inapp = null;
                Iterator<String> iaitr = inappSkus.iterator();
                while(iaitr.hasNext())
                {
                    String skuname = iaitr.next();
                    inapp = inv.getPurchase(skuname);
                    if(inapp!=null)
                        break;
                }

                if(inapp!=null)
                    new ValidateInAppReceipt(inapp, userName).validate();
                else
                {
                    // With no in-app purchase the verify branch is done; if the upgrade branch is
                    // already done too, the callback fires right here.
                    markVerifyDone();
                }
            }
        }
    };

    /**
     * Posts the purchase as JSON to the upgrade endpoint; the "userName" field carries the access
     * token, and completion arrives in upgradeCallback.
     */
    private void sendUpgrade(Purchase purchase)
    {
        String entityString = null;
        StringEntity entity = null;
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
        try {
            entityString = EdoUtilities.objToJsonString(body);
            entity = new StringEntity(entityString, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Serialization failure still ends the upgrade branch, so the joint callback can fire
            // once verification is done.
            markUpgradeDone();
            return;
        }
        HashMap<String, HttpEntity> pr = new HashMap<String, HttpEntity>();
        // AQuery reads an HttpEntity under "%entity" as the raw request body.
        pr.put("%entity", entity);
        // The response is delivered on the UI thread, with memory and file caching turned off.
        upgradeCallback.url(serverUrl).type(String.class).uiCallback(true).params(pr);
        upgradeCallback.memCache(false).fileCache(false).expire(1000);
        upgradeCallback.async(AQUtility.getContext());
    }

    /**
     * Handler shared by every sendUpgrade call. Only HTTP 200 changes serverStatus and resultCode;
     * any status ends the upgrade branch.
     */
    EdoAjaxCallback upgradeCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            onUpgradeVerified(url, (String)object, status);
        }

        public void onUpgradeVerified(String url, String response, AjaxStatus status)
        {
            int httpCode = status.getCode();
            String err = status.getMessage();
            if (httpCode == 200){
                serverStatus = "1";
                resultCode = PURERR_OK;
            }
            markUpgradeDone();
        }
    };

    /**
     * Called when the upgrade branch finishes. The code argument is always PURERR_FAILED, so
     * whether the upgrade was accepted reaches the callback only through serverStatus.
     */
    private void markUpgradeDone()
    {
        upgradePending = false;
        if(verifyPending==false)
        {
            purchaseCallback.callback(requestCode, PURERR_FAILED, serverStatus, payload);
        }
    }

    /**
     * Counterpart of markUpgradeDone for the in-app branch; the callback fires only when the
     * upgrade branch has already finished.
     */
    private void markVerifyDone()
    {
        verifyPending = false;
        if(upgradePending==false)
        {
            purchaseCallback.callback(requestCode, PURERR_FAILED, serverStatus, payload);
        }
    }


    /*sends the purchase to the server as a subscription upgrade*/
    public void validateInAppPurchaseReceipt(Purchase purchase, EdoOpHelperCallback callback){
        // Replaces any earlier callback; the callback fires only if verifyPending is already false
        // when the upgrade completes.
        purchaseCallback = callback;
        sendUpgrade(purchase);
    }

    /**
     * Inner class: it writes the outer payload and uses the outer iabHelper and markVerifyDone.
     */
    public class ValidateInAppReceipt{

        private Purchase purchase;
        private String userName;


        public ValidateInAppReceipt(Purchase purchase, String userName) {
            this.purchase = purchase;
            this.userName = userName;
        }

        /**
         * Sends the purchase with its stored payload to the verify endpoint. Without a payload it
         * consumes the purchase directly; either path ends in markVerifyDone.
         */
        public void validate()
        {
            String serverUrl = EdoEnvironment.getServerUrl() + "/payment/verifyInAppPurchase";
            HashMap<String, Object> body = new HashMap<String, Object>();
            body.put("userName", UserManager.getInstance().getEdoAccessToken());
            body.put("receiptId", purchase.getToken());
            body.put("productId", purchase.getSku());
            // The order id is sent as is, without the fallback used for upgrades.
            body.put("orderId", purchase.getOrderId());
            body.put("storeId", "1");
            body.put("packageName", purchase.getPackageName());

            try {
                // The stored payload is read from the pref keyed by the SKU (EdoPurchaseHelper writes it).
                // Parse failures are ignored and leave the payload field as it was.
                String payload = EdoUtilities.getPref(purchase.getSku());
                if(payload!=null && payload.length()>0)
                {
                    JsonNode node = EdoUtilities.jsonMapper().readTree(payload);
                    EdoPurchaseQuery.this.payload = EdoUtilities.jsonMapper().convertValue(node, new TypeReference<HashMap<String,Object>>(){});
                }
            }catch (Exception e){}

            StringEntity entity = null;
            // The check reads the outer field, so a payload kept from an earlier validate call
            // still counts when the pref is empty.
            if(EdoPurchaseQuery.this.payload!=null && EdoPurchaseQuery.this.payload.isEmpty()==false)
            {
                body.put("payload", EdoPurchaseQuery.this.payload);
                String entityString = EdoUtilities.objToJsonString(body);
                try {
                    entity = new StringEntity(entityString, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            if(entity==null)
            {
                //no usable payload, just consume it
                iabHelper.consumeAsync(purchase, consumeListener);
            }
            else
            {
                HashMap<String, HttpEntity> pr = new HashMap<String, HttpEntity>();
                pr.put("%entity", entity);
                verifyCallback.url(serverUrl).type(String.class).uiCallback(true).params(pr);
                verifyCallback.memCache(false).fileCache(false).expire(1000);
                verifyCallback.async(AQUtility.getContext());
            }
        }

        /**
         * On HTTP 200 the purchase is consumed and the consume listener ends the branch; any other
         * status ends it here.
         */
        EdoAjaxCallback verifyCallback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                onVerifyResult(url, (String)object, status);
            }

            public void onVerifyResult(String url, String response, AjaxStatus status)
            {
                int httpCode = status.getCode();
                if (httpCode == 200)
                {
                    iabHelper.consumeAsync(purchase, consumeListener);
                }
                else
                {
                    /*verification failed: report no payload instead of the stored one*/
                    payload = null;
                    // Records the failed verification in the "purchaseError" pref.
                    EdoUtilities.setPref("purchaseError","1");
                    markVerifyDone();
                }
            }
        };

        /**
         * Ends the verify branch whatever the consume result is.
         */
        IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                markVerifyDone();
            }
        };
    }
}
