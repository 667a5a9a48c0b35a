/*
 * Runs a Facebook authorization through SocialAuthFacebook, then sends the returned user id and
 * token to EdoSignupHelper as signup type 2 and reports the outcome to the EdoOpHelperCallback
 * given to the constructor. AuthCallback receives the authorization result: on success it starts
 * the signup and shows a progress dialog, and on failure it forwards the code and releases the
 * adapter. SignupCallback hides the dialog, then either reports a cancel or adds the session keys
 * to the extras. The cancelled flag is shared between the dialog's cancel listener and
 * SignupCallback.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoSignupHelper;

import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class SignupOrLoginWithFb {
	public static final String TAG = "Login";
	private String userName;
	private String token;
	private FragmentActivity activity = null;
	private SocialAuthFacebook facebookAdapter = null;
	private CancelListener cancelListener = null;
	/**
	 * Set when the progress dialog is cancelled and cleared before each signup request;
	 * SignupCallback then reports -2 instead of the server result.
	 */
	private boolean cancelled = false;
	private EdoSignupHelper signupHelper;
	private EdoOpHelperCallback helperCallback;
	public static final String LOADING = "Loading";
	EdoProgressDialog progressDialog;
	private AuthCallback authCallback;
	EdoOpHelperCallback callback = null;
	public SignupOrLoginWithFb(FragmentActivity activity, Handler handler) {
		this.activity = activity;
	}
	
	public SignupOrLoginWithFb(FragmentActivity activity, EdoOpHelperCallback callback) {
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
	
	/**
	 * Does the same as login: requests authorization and waits for AuthCallback.
	 */
	public void signup(){
		authCallback = new AuthCallback();
		facebookAdapter = SocialAuthFacebook.getInstance(SocialAuthAdapter.Provider.FACEBOOK, authCallback, activity);
		facebookAdapter.authorize();
	}
	
	public void login(){
		authCallback = new AuthCallback();
		facebookAdapter = SocialAuthFacebook.getInstance(SocialAuthAdapter.Provider.FACEBOOK, authCallback, activity);
		facebookAdapter.authorize();
	}
	
	class CancelListener implements DialogInterface.OnCancelListener{

		@Override
		public void onCancel(DialogInterface dialog) {
			cancelled = true;
		}
	}
	
	private class AuthCallback implements SocialAuthAdp.SocialAuthCallback {
		public AuthCallback()
		{
		}

		@Override
		public void callback(int result, HashMap<String, Object> values) {
			// Result -5 counts as a success that also shows an auth toast; the map is expected to
			// hold "tokenKey" and "validatedId".
			if((result == 0 || result == -5) && values != null){
				final Object tokenVal = values.get("tokenKey");
				Object uid = values.get("validatedId");
				userName = uid.toString();
				token = tokenVal.toString();
				if(result == -5){
					EdoDialogHelper.toastForAuth(result);
				}
				// The auth map itself, with the username added, is sent with the signup request.
				values.put("userName", userName);
				helperCallback = new SignupCallback();
				// Cleared before the request so a cancel from an earlier attempt does not discard
				// this one.
				cancelled = false;
				signupHelper = new EdoSignupHelper(2);
				signupHelper.signUp(userName, token, values, helperCallback, true);
				showProgress();
			}else {
				// Authorization failed: the raw code goes to the caller with opId 0, and the
				// adapter is dropped so the next signup or login obtains it again.
				callback.callback(0, result, null, values);
				if (facebookAdapter != null) {
					facebookAdapter.reset();
					facebookAdapter = null;
				}
			}
		}
	}
	
	class SignupCallback implements EdoOpHelperCallback{

		@Override
		public void callback(int opId, int result, String resultObj,
				HashMap<String, Object> extras) {
			String token = null;
			hideProgress();
			// The dialog was cancelled while the request ran, so the server result is replaced by
			// -2.
			if(cancelled){
				callback.callback(opId, -2, null, extras);
			}else{
				if(extras == null){
					// Created so the success keys below have a map to go into.
					extras = new HashMap<String, Object>();
				}
				// On success resultObj is the session token; it is returned as the result object
				// and also stored under "syteviaToken" with loginType "2".
				if (result == 0 || result == 0) {
					token = resultObj.toString();
					extras.put("userName", userName);
					extras.put("syteviaToken", token);
					extras.put("loginType", "2");
				}

				callback.callback(opId, result, token, extras);
			}
		}
		
	}
	public interface CallBack {
		public void callback(int opid, HashMap<String, Object> resultMap);
	}
	
}
