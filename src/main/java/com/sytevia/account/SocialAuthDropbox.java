/*
 * Holds one shared object that starts a Dropbox connection by launching DbAuthActivity and passes
 * results from checkCallback to the stored callback, logging reporting events for the attempt,
 * connection, read-only access, cancel and error. setParams keeps the first non-null provider and
 * context, so later calls with other values do not replace them, but any non-null callback
 * replaces the old one. getInstance() without arguments returns null until the three-argument
 * overload has run.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.Intent;

import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.Util;

public class SocialAuthDropbox {

    public static final String TAG = "SocialAuthDropbox";

    private SocialAuthAdapter.Provider provider;

    private Context context;
    private SocialAuthAdp.SocialAuthCallback callback = null;

    /**
     * Cleared when the network check fails and in checkCallback; nothing here sets it to true.
     */
    public boolean isActivityCreated = false;

    private static SocialAuthDropbox instance = null;

    private SocialAuthDropbox(){

    }

    public static SocialAuthDropbox getInstance(){
        return instance;
    }

    public static SocialAuthDropbox getInstance(SocialAuthAdapter.Provider provider,SocialAuthAdp.SocialAuthCallback callback, Context context){

        if(instance==null)
            instance = new SocialAuthDropbox();

        instance.setParams(provider,callback,context);

        return instance;
    }

    /**
     * For example, a first call with context A and a second with context B leave context A in
     * place; only setContext can replace it.
     */
    private void setParams(SocialAuthAdapter.Provider provider,SocialAuthAdp.SocialAuthCallback callback, Context context){

        if(this.provider==null && provider !=null)
            this.provider = provider;

        if(this.context==null && context !=null)
            this.context = context;

        if(callback!=null)
            this.callback = callback;

    }

    public void setCallback(SocialAuthAdp.SocialAuthCallback callback){

        if(callback!=null)
                this.callback = callback;
    }

    /**
     * Replaces the context unconditionally, including with null.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public void authorize() {
        authorize(null);
    }

    public void authorize(String scope) {

        EdoReporting.logEvent("I_DbConnect_1_Attempt");

        // With no network, the callback gets -4 and no activity is started.
        if (!Util.isNetworkAvailable(context)) {
            isActivityCreated = false;
            if (callback != null)
                callback.callback(-4,null);
            EdoReporting.logEventWithNotes("I_DbConnect_2_Error","no_network");
            return;
        }

        EdoLog.d(TAG, "Selected provider is " + provider);

        Intent dbAuthIntent = new Intent(context, DbAuthActivity.class);
        context.startActivity(dbAuthIntent);
    }

    public void checkCallback(final int errorCode, HashMap<String,Object> accountInfo) {

        isActivityCreated = false;

        // Codes 0 and -5 both count as connected; -5 is also logged as read-only, and -2 is logged
        // as cancel.
        if(errorCode == 0 || errorCode == -5){
            EdoReporting.logEvent("I_DbConnect_2_Connected");
            EdoReporting.logUniqueEvent("U_ConnFacebookEverOn");

            if(errorCode == -5){
                EdoReporting.logEvent("I_DbConnect_2_Readonly");
            }
        }else if(errorCode == -2){
            EdoReporting.logEvent("I_DbConnect_2_Cancel");
        }else{
            EdoReporting.logEvent("I_DbConnect_2_Error");
        }

        // The callback stays stored after this call, so a later result goes to the same receiver.
        if (callback != null) {
            EdoLog.d(TAG, "checkCallback: " + callback.toString());
            callback.callback(errorCode,accountInfo);
        } else
            EdoLog.d(TAG, "checkCallback: null");

    }
}
