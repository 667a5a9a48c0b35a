/*
 * Holds one shared object that starts a Facebook connection by launching FbAuthActivity and passes
 * results from checkCallback to the stored callback, logging reporting events for the attempt,
 * connection, read-only access, cancel and error. The three-argument getInstance overwrites
 * provider, context and callback on every call, even with null. getInstance() without arguments
 * returns null unless a context and a callback are set, and reset clears all three fields while
 * keeping the instance.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.Intent;

import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.Util;

public class SocialAuthFacebook {

    public static final String TAG = "SocialAuthFacebook";

    private SocialAuthAdapter.Provider provider;

    private Context context;
    private SocialAuthAdp.SocialAuthCallback callback = null;

    public boolean isActivityCreated = false;

    private static SocialAuthFacebook instance = null;

    private SocialAuthFacebook(){

    }

    /**
     * Creates the shared instance on first use and then replaces all three fields with the
     * arguments, null included.
     */
    public static SocialAuthFacebook getInstance(SocialAuthAdapter.Provider provider,SocialAuthAdp.SocialAuthCallback callback, Context context){

        if(instance==null)
            instance = new SocialAuthFacebook();

        instance.provider = provider;
        instance.context = context;
        instance.callback = callback;

        return instance;
    }

    /**
     * Logs an error and returns null when called before the three-argument overload or after
     * reset.
     */
    public static SocialAuthFacebook getInstance(){

        if(instance == null || instance.context == null || instance.callback == null){
            EdoLog.e(TAG,"Call getInstance(Provider provider, SocialAuthCallback callback, Context context) first");
            return null;
        }

        return instance;
    }

    public void setCallback(SocialAuthAdp.SocialAuthCallback callback){

        if(callback!=null)
                this.callback = callback;
    }

    public void setContext(Context context){
        this.context = context;
    }

    public void authorize() {
        authorize(null);
    }

    // optional param, passed on as "permissions"
    public void authorize(String scope) {

        EdoReporting.logEvent("I_FbConnect_1_Attempt");

        // With no network, the callback gets -4 and no activity is started.
        if (!Util.isNetworkAvailable(context)) {
            isActivityCreated = false;
            if (callback != null)
                callback.callback(-4,null);
            EdoReporting.logEventWithNotes("I_FbConnect_2_Error","no_network");
            return;
        }

        EdoLog.d(TAG, "Selected provider is " + provider);

        isActivityCreated = false;
        Intent fbAuthIntent = new Intent(context, FbAuthActivity.class);
        // With no scope, the intent carries no "permissions" extra.
        if (scope != null)
            fbAuthIntent.putExtra("permissions",scope);
        context.startActivity(fbAuthIntent);
    }

    public void checkCallback(final int errorCode, HashMap<String,Object> accountInfo) {

        isActivityCreated = false;

        // Codes 0 and -5 both count as connected; -5 is also logged as read-only, and -2 is logged
        // as cancel.
        if(errorCode == 0 || errorCode == -5){
            EdoReporting.logEvent("I_FbConnect_2_Connected");
            EdoReporting.logUniqueEvent("U_ConnFacebookEverOn");

            if(errorCode == -5){
                EdoReporting.logEvent("I_FbConnect_2_Readonly");
            }
        }else if(errorCode == -2){
            EdoReporting.logEvent("I_FbConnect_2_Cancel");
        }else{
            EdoReporting.logEvent("I_FbConnect_2_Error");
        }

        if (callback != null) {
            EdoLog.d(TAG, "checkCallback: " + callback.toString());
            callback.callback(errorCode,accountInfo);
        } else
            EdoLog.d(TAG, "checkCallback: null");

    }

    /**
     * Clears the fields of the shared instance, so getInstance() returns null until the
     * three-argument overload sets them again.
     */
    public void reset(){
        instance.provider = null;
        instance.context = null;
        instance.callback = null;
    }
}
