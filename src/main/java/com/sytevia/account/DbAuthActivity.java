/*
 * Runs the Dropbox sign-in as a short-lived activity. onCreate builds an app-folder session and
 * launches the Dropbox authentication screen. The next real onResume finishes the session, puts
 * the access token pair into authData and hands it to the SocialAuthDropbox singleton through
 * checkCallback. The firstRun flag survives recreation in the saved state bundle, so the resume
 * that follows the launch is skipped. A rebuilt activity starts no new session and only closes
 * with a toast.
 */
package com.sytevia.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

public class DbAuthActivity extends Activity {
    private static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;
    DropboxAPI<AndroidAuthSession> dropboxApi;
    SocialAuthDropbox socialAuth;
    
    HashMap<String, Object> authData = new HashMap<String, Object>();
	/**
	 * True until the first onResume. It is saved under "FirstRun" so a recreated activity knows
	 * whether that resume has already passed.
	 */
	private boolean firstRun = true;
    private boolean restored = false;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			firstRun = savedInstanceState.getBoolean("FirstRun", true);
			// Any bundle carrying the key marks a rebuilt activity. No session is created then,
			// and the restored branch in onResume never touches dropboxApi.
			if (savedInstanceState.containsKey("FirstRun"))
				restored = true;
		}
		else
			firstRun = true;

		if (!restored)
		{
			AndroidAuthSession session = createAuthSession();
	        dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
	        dropboxApi.getSession().startAuthentication(this);
	        socialAuth = SocialAuthDropbox.getInstance();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("FirstRun", firstRun);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
    protected void onResume() {
        super.onResume();
        // This resume follows directly from startAuthentication, before the user has answered, so
        // it must not be read as the return.
        if (firstRun) {
        	firstRun = false;
        	EdoLog.d("DbAuthActivity", "onResume, skip first time");
        }
        else if (restored) {
        	finish();
        	EdoDialogHelper.toastForAuth(0);
        }
        else {
        
	        AndroidAuthSession session = dropboxApi.getSession();
	        // Stays -1 unless a token pair is obtained, so checkCallback gets -1 for a refused,
	        // failed or tokenless sign-in and 0 with the filled map on success.
	        int requestCode = -1;
	        if (session.authenticationSuccessful()) {
	            try {
	                // Mandatory call to complete the auth
	                session.finishAuthentication();
	                
		            // Store it locally in our app for later use
		            TokenPair tokens = session.getAccessTokenPair();
		            
		            if (tokens != null) {
		            	authData.put("tokenKey", tokens.key);
		            	authData.put("tokenSecret", tokens.secret);
		            	authData.put("sessionHandle", "");
		            	authData.put("provider", "Dropbox");
		            	
		                requestCode = 0;
		            }
	
	            } catch (IllegalStateException e) {
	            	e.printStackTrace();
	            }
	        }
			// The activity is asked to close before the result is handed on.
			finish();
			socialAuth.checkCallback(requestCode, authData);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EdoLog.d("DbAuthActivity", "requestCode = " + requestCode + " resultCode = " + resultCode);
	}

	
	/**
	 * Uses the app key and secret supplied by EdoEnvironment, limited to the app-folder access
	 * type held in accessType.
	 */
	private AndroidAuthSession createAuthSession() {
		String key = EdoEnvironment.getDropboxAppKey();
		String secret = EdoEnvironment.getDropboxAppSecret();

	    AppKeyPair appKeyPair = new AppKeyPair(key, secret);
	    AndroidAuthSession session = new AndroidAuthSession(appKeyPair, accessType);

	    return session;
	}

}
