/*
 * Resends a purchase left pending by an earlier attempt: EdoPurchaseRetryGo is tried first and, if
 * it has nothing to retry, EdoPurchaseRetrySm is tried next. Results from whichever helper runs
 * are passed unchanged to the caller's callback.
 */
package com.sytevia.billing.util;

import android.content.Context;

import com.sytevia.op.EdoOpHelperCallback;

import java.util.HashMap;

public class EdoPurchaseRetry {
    private Context context;
    private String userName;
    private int accessType;
    private final String purchaseTag = "EdoPurchase";
    private int requestCode;
    private EdoOpHelperCallback purchaseCallback;
    private EdoPurchaseRetryGo goRetry;
    private EdoPurchaseRetrySm smRetry;

    public EdoPurchaseRetry(Context context, String userName, int accessType)
    {
        this.context = context;
        this.userName = userName;
        this.accessType = accessType;
    }

    /**
     * Returns true when either helper started a retry; on false it drops the context and helper
     * references.
     */
    public boolean retry(int reqCode, EdoOpHelperCallback callback)
    {
        requestCode = reqCode;
        purchaseCallback = callback;
        goRetry = new EdoPurchaseRetryGo(context, userName, accessType);
        boolean res = goRetry.retry(reqCode, internalCallback);
        if(res==false){
            goRetry = null;
            smRetry = new EdoPurchaseRetrySm(context, userName, accessType);
            res = smRetry.retry(reqCode, internalCallback);
        }

        if(res==false) {
            context = null;
            smRetry = null;
        }
        return res;
    }

    /**
     * Reads purchaseCallback when it fires, so that callback must have been set by retry first.
     */
    private EdoOpHelperCallback internalCallback = new EdoOpHelperCallback(){
        @Override
        public void callback(int requestCode, int errCode, String errMsg, HashMap<String, Object> pr) {
            purchaseCallback.callback(requestCode, errCode, errMsg, pr);
        }
    };
}
