/*
 * Runs a Google Plus authorization, then signs the user up through EdoSignupHelper as type 21 and
 * reports the outcome to the constructor's callback. Only result 0 with both "tokenKey" and
 * "validatedId" present starts the signup. A missing key is reported as -1, and -2 is passed on as
 * a cancel. Any other code is logged and forwarded. The auth map is kept in authValues, so
 * SignupCallback adds the session keys to it and returns it in place of the request's extras.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class SignupWithGoogle{
	public static final String TAG = "Login";
	private String userName;
	private String token;
	private FragmentActivity activity = null;
	private SocialAuthAdp authAdapter = null;
	private SocialAuthAdp.SocialAuthCallback authCallback = null;
	private CancelListener cancelListener = null;
	private boolean cancelled = false;
	private EdoSignupHelper signupHelper;
	private EdoOpHelperCallback helperCallback;
	public static final String LOADING = "Loading";
	/**
	 * Map from the last successful authorization; SignupCallback writes the session keys into it
	 * and returns it.
	 */
	private HashMap<String, Object> authValues;
	EdoProgressDialog progressDialog;
	EdoOpHelperCallback callback = null;
	public SignupWithGoogle(FragmentActivity activity, Handler handler) {
		this.activity = activity;
	}
	
	public SignupWithGoogle(FragmentActivity activity, EdoOpHelperCallback callback) {
		this.activity = activity;
		initProgressDialog(activity);
		this.callback = callback;
	}
	
	private void initProgressDialog(Context context){
		progressDialog = new EdoProgressDialog(context, context.getString(R.string.loading));
		cancelListener = new CancelListener();
		progressDialog.setOnCancelListener(cancelListener);
	}
	
	private void showProgress(){
		progressDialog.show();
	}
	
	private void hideProgress(){
		progressDialog.dismiss();
	}
	
	public void signup(){
		// Cleared at the start of each run so a cancel from an earlier run does not turn this
		// result into -2.
		cancelled = false;
		authCallback = new AuthCallback();
		// A new adapter is built on every call.
		authAdapter = new SocialAuthAdp(SocialAuthAdapter.Provider.GOOGLEPLUS, authCallback, activity);
		authAdapter.authorize();
	}
	
	public void login(){
		cancelled = false;
		authCallback = new AuthCallback();
		authAdapter = new SocialAuthAdp(SocialAuthAdapter.Provider.GOOGLEPLUS, authCallback, activity);
		authAdapter.authorize();
	}
	
	class CancelListener implements DialogInterface.OnCancelListener{

		@Override
		public void onCancel(DialogInterface dialog) {
			cancelled = true;
		}
	}
	
	private class AuthCallback implements SocialAuthAdp.SocialAuthCallback {

		@Override
		public void callback(int result, HashMap<String, Object> values) {
			if (result == 0 && values != null) {
				// Both keys are required; if either is missing the caller gets -1 with no map.
				if (values.containsKey("tokenKey") && values.containsKey("validatedId")) { 
					authValues = values;
					Object uid = values.get("validatedId"); 
					userName = uid.toString();
					final Object tokenVal = values.get("tokenKey");
					token = tokenVal.toString();

					helperCallback = new SignupCallback();
					signupHelper = new EdoSignupHelper(21);
					signupHelper.signUp(userName, token, values, helperCallback, true);
					showProgress();
				}else{
					callback.callback(0, -1, null, null);
				}
			}else if (result == -2) {
					callback.callback(0, -2, null, null);
			} else {
				// Any other code, including 0 with a null map, is logged and forwarded unchanged.
				EdoLog.e(TAG, "Authentication failed: result = " + result);
				callback.callback(0, result, null, null);
			}
		}
	}
	
	class SignupCallback implements EdoOpHelperCallback{

		@Override
		public void callback(int opId, int result, String resultObj,
				HashMap<String, Object> extras) {
			String token = null;
			hideProgress();
			if(cancelled){
				callback.callback(opId, -2, null, extras);
			}else{
				if (result == 0 || result == 0) {
					token = resultObj.toString();
					// A username returned by the server replaces the validated id, e.g. extras
					// {"userName": "ann"} stores "ann".
					if(extras != null && extras.containsKey("userName")){
						userName = extras.get("userName").toString();
					}
					authValues.put("userName", userName);
					authValues.put("syteviaToken", token);
					authValues.put("loginType", "21");
				} 

				// On failure the caller still receives the auth map, without the session keys.
				callback.callback(opId, result, token, authValues);
			}
		}
		
	}
	
}
