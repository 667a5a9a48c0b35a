/*
 * Signs the user in to Facebook through the SDK's Session, obtains the permissions named in the
 * launching intent, collects the user's profile, picture URL and token, and reports one result to
 * SocialAuthFacebook before finishing. onCreate splits the "permissions" extra into read and write
 * lists, builds the session status callback and calls it once with the current session. The
 * callback drives the steps: open for read with public_profile, then request missing read
 * permissions or else missing publish permissions, then fetch the profile on a background task.
 * authState records the current step so that later status changes are matched to it. Results are
 * reported as 0 for success, -1 for failure and -2 for cancellation or permissions not granted.
 */
package com.sytevia.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.utils.EdoLog;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FbAuthActivity extends FragmentActivity{
	public static final String TAG = "FbAuthActivity";

	/**
	 * Receives every outcome through checkCallback; finishWithResult skips it while it is still
	 * null.
	 */
	SocialAuthFacebook socialAuth;

	/**
	 * Shown only while ProfileFetchTask runs; cancelling it sets cancelled through dialogCallback.
	 */
	EdoLoadingDialogFragment loadingDialog;

	private final String fbAppId = EdoEnvironment.getFBAppId();
	/**
	 * Filled only by ProfileFetchTask.fetchProfile, then handed to socialAuth with a 0 or -1
	 * result, and also with some -2 results from the permission steps.
	 */
	private HashMap	<String,Object> resultInfo = new HashMap<String,Object>();

	//Permissions requested when the session is first opened for read.
    private List<String> defaultReadPerms	= Arrays.asList(new String[]{"public_profile"});
    /**
     * Used as substring whitelists by parsePermissionsFromIntent, so a token counts as read or
     * write if it appears anywhere inside these strings.
     */
    private String readPermissionsCsv = "email,user_birthday,user_friends,read_stream,user_events,user_likes,user_photos";
    private String writePermissionsCsv = "rsvp_event,publish_actions";
    /**
     * Filled from the intent, then narrowed by removeGrantedPermissions to only what the session
     * still lacks.
     */
    private List<String> requestedReadPerms = new ArrayList<String>();
    private List<String> requestedWritePerms = new ArrayList<String>();
	/**
	 * Cancelling only raises the flag; the running fetch continues, and deliverResult turns its
	 * outcome into -2.
	 */
	private SimpleFragmentDialogCallback dialogCallback = new SimpleFragmentDialogCallback(){
		@Override
		public void cancel() {
			cancelled = true;
		}
	};
	private boolean cancelled = false;

    private Session.StatusCallback statusCallback;

    /**
     * Holds one of the STATE_ constants below; requestReadPermissions, requestPublishPermissions
     * and fetchUserProfile set it before their request so the status callback can tell which step
     * a state change answers.
     */
    private int authState = 0;
	private final int STATE_IDLE 		= 0;
	private final int STATE_OPENING 	= 1;
	private final int STATE_REREQ_READ 	= 2;
	private final int STATE_REQ_PROFILE 	= 3;
	private final int STATE_REQ_PUBLISH 	= 4;

    /**
     * Must receive every lifecycle call below so the SDK can finish its login flow and deliver
     * state changes to statusCallback.
     */
    private UiLifecycleHelper uiHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		EdoLog.d(TAG, "onCreate");
		// Runs before the status callback is first invoked, because the OPENED branch reads the
		// requested lists.
		parsePermissionsFromIntent();

        statusCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session, final SessionState state,
                             final Exception exception) {
                EdoLog.d(TAG, "StatusCallback : " + getSessionStateString(session));
                // State changes that arrive after the activity has finished are reported as
                // failures and go no further.
                if (ActivityUtils.isActivityFinished(FbAuthActivity.this)) {
                    finishWithResult(-1, null);
                    EdoLog.e(TAG, "Activity is finished");
                    return;
                }

                if (exception != null) {
                    exception.printStackTrace();
                    EdoLog.e(TAG, "Exception:" + exception.toString());
                    // While a permission request is pending, any exception is treated as a refusal
                    // (-2) rather than a login failure.
                    if(authState == STATE_REREQ_READ || authState == STATE_REQ_PUBLISH) {
                        finishWithResult(-2, resultInfo);
                    }
                    else if(exception instanceof FacebookOperationCanceledException) {
                        finishWithResult(-2, null);
                    }
                    else{
                        String excpStr = exception.getMessage();
                        HashMap<String,Object>info = null;
                        if(excpStr != null){
                            info = new HashMap<String,Object>();
                            // Keeps only the text after the last colon, so "Error:denied" yields
                            // "denied"; a message with no colon is kept whole.
                            int n = excpStr.lastIndexOf(":");
                            if(n!=-1){
                                excpStr = excpStr.substring(n+1);
                            }
                            info.put("message", excpStr);
                        }
                        finishWithResult(-1, info);
                    }
                    return;
                }

                // A failed login ends the activity with -1 and no info.
                if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
                    finishWithResult(-1, null);
                    return;
                } else if (session.getState() == SessionState.CREATED
                        || session.getState() == SessionState.CREATED_TOKEN_LOADED) {
                    // Open the session for read access first
                    authState = 	STATE_OPENING;
                    // Only public_profile is asked for at open time; the other permissions are
                    // requested after OPENED arrives.
                    Session.OpenRequest sessionOpenRequest = new Session.OpenRequest(FbAuthActivity.this);
                    sessionOpenRequest.setPermissions(defaultReadPerms);
                    session.openForRead(sessionOpenRequest);
                    return;
                }
                /*
                 * SessionState.OPENING: nothing to do
                 */
                else if (session.getState() == SessionState.OPENING) {
                    return;
                }
                /*
                 * SessionState.OPENED
                 */
                else if (session.getState() == SessionState.OPENED) {
                    List<String> permissions = session.getPermissions();
                    EdoLog.d(TAG,"Permissions(Opened) = "+permissions);
                    // OPENED is handled only at the start of the flow; once a permission or
                    // profile step is running, a repeated OPENED is logged and ignored.
                    if(authState !=STATE_OPENING && authState != STATE_IDLE){
                        EdoLog.e(TAG, "OPENED, State should be STATE_OPENING. mState = "+authState);
                        return;
                    }
                    // Read permissions take priority. A successful read re-request goes straight
                    // to fetchUserProfile through the OPENED_TOKEN_UPDATED branch, so publish
                    // permissions are requested here only when no read permission is missing.
                    removeGrantedPermissions(permissions);
                    if(requestedReadPerms != null && requestedReadPerms.size() > 0){
                        requestReadPermissions();
                    }
                    else if(requestedWritePerms != null && requestedWritePerms.size() > 0){
                        requestPublishPermissions();
                    }
                    else{
                        fetchUserProfile();
                    }
                }
                /*
                 * SessionState.OPENED_TOKEN_UPDATED
                 */
                else if (session.getState() == SessionState.OPENED_TOKEN_UPDATED) {
                    List<String> permissions = session.getPermissions();
                    // OPENED_TOKEN_UPDATED is expected only as the answer to a new-permissions
                    // request.
                    if(authState != STATE_REREQ_READ && authState!= STATE_REQ_PUBLISH){
                        EdoLog.e(TAG, "OPENED_TOKEN_UPDATED, State should be STATE_REREQ_READ or STATE_REQ_PUBLISH. mState = "+authState);
                    }
                    else{
                        EdoLog.d(TAG,"Permissions(Updated) = "+permissions);
                        // For example, after requesting [user_photos] the session must list
                        // user_photos; if the user declined it, the activity ends with -2.
                        if((authState == STATE_REREQ_READ && hasAllPermissions(permissions,requestedReadPerms))
                                ||
                                (authState == STATE_REQ_PUBLISH && hasAllPermissions(permissions,requestedWritePerms)) ){
                            fetchUserProfile();
                        }
                        else{
                            finishWithResult(-2, resultInfo);
                        }
                    }
                    // Reset on every OPENED_TOKEN_UPDATED, even an unexpected one, unless the profile
                    // fetch has started.
                    if(authState != STATE_REQ_PROFILE){
                        authState = STATE_IDLE;
                    }
                }
            }
        };

        // The helper is built with the same callback, so SDK-driven state changes and the direct
        // call below share one handler.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

		// Must come after statusCallback is assigned, because a restored session is given that
		// callback.
		Session session = obtainActiveSession(savedInstanceState);
        EdoLog.d(TAG, getSessionStateString(session));
        socialAuth = SocialAuthFacebook.getInstance();

        // Called directly with the current state so the flow starts at once; a freshly built
        // session is opened from there.
        statusCallback.call(session, session.getState(), null);
	}

    @Override
    public void onStart(){
        super.onStart();
        EdoApplication.foreground(this,TAG);
    }

    @Override
    public void onStop(){
        super.onStop();
        EdoApplication.background(this, TAG);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EdoLog.d(TAG, "onDestroy");
        Session session = Session.getActiveSession();
        // Closing and clearing token information means the next launch begins with a new session
        // rather than reusing this login.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        uiHelper.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
        EdoLog.i(TAG, "onResume");
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        EdoLog.i(TAG, "onPause");
        uiHelper.onPause();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EdoLog.i(TAG, "onActivityResult");
        // Passes the login and permission dialog results to the SDK, which updates the session and
        // calls statusCallback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        EdoLog.i(TAG, "onSaveInstanceState");
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Reuses an active session that is not closed. Otherwise it tries to restore one from the
     * saved state, falls back to a new session, and makes the result the active session.
     */
    private Session obtainActiveSession(final Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null || session.getState().isClosed()) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(FbAuthActivity.this, null,
                        statusCallback, savedInstanceState);
            }
            if (session == null || session.getState().isClosed()) {
                session = new Session.Builder(FbAuthActivity.this).build();
            }
            Session.setActiveSession(session);
        }
        return session;
    }
	
	//Splits the comma separated "permissions" extra into read and write permissions.
	private void parsePermissionsFromIntent(){
        // With no extras, or with no "permissions" extra, both lists stay empty and the flow ends
        // with a plain profile fetch.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String permissions = extras.getString("permissions");
            EdoLog.d(TAG,"Request Permissions:"+permissions);
            String permissionsWithPublish = permissions;

            if (permissions != null){
                // A request for publish_stream gets publish_actions appended, so
                // "email,publish_stream" becomes "email,publish_stream,publish_actions"; email
                // goes to read, publish_actions to write, and publish_stream matches neither list
                // and is only logged.
                if(permissions.contains("publish_stream") && !permissions.contains("publish_actions")){
                    if(permissions.endsWith(",")){
                        permissionsWithPublish = permissions+"publish_actions";
                    }else
                    {
                        permissionsWithPublish = permissions+",publish_actions";
                    }
                }
                
                //split string Permission
                List<String> requestedPermissions = Arrays.asList(permissionsWithPublish.split(","));
                // Tokens are not trimmed, so "email, user_photos" yields " user_photos", which
                // neither whitelist contains.
                for(String p : requestedPermissions) {
                    if(readPermissionsCsv.contains(p)) {
                        requestedReadPerms.add(p);
                    }else if(writePermissionsCsv.contains(p)){
                        requestedWritePerms.add(p);
                    }
                    else{
                        EdoLog.e(TAG,"Wrong permissions :"+p);
                    }
                }
            }

        }

        EdoLog.d(TAG,"original reqReadPerms = "+requestedReadPerms);
        EdoLog.d(TAG,"original reqWritePerms= "+requestedWritePerms);
   }

	//Drops the already granted permissions from the requested ones.
	private void removeGrantedPermissions(List<String> permissions){
        // A null granted list leaves both requested lists unchanged. For example, requested read
        // [email, user_photos] with granted [public_profile, email] leaves [user_photos].
        if(permissions != null){
            if(requestedReadPerms != null && requestedReadPerms.size() >0){
                List<String> permissionsToRequest = new ArrayList<String>();
                for(String p: requestedReadPerms){
                    if(!permissions.contains(p)){
                        permissionsToRequest.add(p);
                    }
                }
                requestedReadPerms = permissionsToRequest;
            }
            if(requestedWritePerms != null && requestedWritePerms.size() >0){
                List<String> permissionsToRequest = new ArrayList<String>();
                for(String p: requestedWritePerms){
                    if(!permissions.contains(p)){
                        permissionsToRequest.add(p);
                    }
                }
                requestedWritePerms = permissionsToRequest;
            }
            EdoLog.d(TAG,"computePermissions reqReadPerms = "+requestedReadPerms);
            EdoLog.d(TAG,"computePermissions reqWritePerms= "+requestedWritePerms);
        }
	}
	
	/**
	 * A null requested list counts as satisfied and a null granted list as not; an empty requested
	 * list also returns true.
	 */
	private boolean hasAllPermissions(List<String> permissions, List<String> requestedPermissions){
		if(requestedPermissions == null) return true;
		if(permissions == null) return false;
		
		for(String p: requestedPermissions){
			if(!permissions.contains(p)){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reports the outcome to socialAuth, then ends the activity; info may be null.
	 */
	private void finishWithResult(int result, HashMap<String,Object>info){
		EdoLog.d(TAG, "checkCallback result="+result +" info="+(info == null ? null : info.keySet()));
		if(socialAuth!=null){
			socialAuth.checkCallback(result, info);
		}
        finish();
	}
    
    //Some other useful static functions.
    public static String getSessionStateString(Session session){
        return  "SessionState = " + (session == null ? "session(null)" : session.getState().toString());
    }
    
    /**
     * Not called anywhere in this class.
     */
    @Deprecated
    public static List<String> getDefaultReadPerms(){
    	List<String> perms = new ArrayList<String>();
		perms.add("email");
		perms.add("user_birthday");
		perms.add("read_stream");
		perms.add("user_events");
		perms.add("user_likes");
		perms.add("user_photos");
		perms.add("user_friends");
    	return perms;
    }
    
    private void requestReadPermissions(){
    	// Set before the request so the OPENED_TOKEN_UPDATED answer is accepted; if the session is
    	// no longer open, the state is reset and the flow ends with -2.
    	authState = STATE_REREQ_READ;
    	
    	EdoLog.d(TAG,"RereqReadPermissions");
        Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(FbAuthActivity.this,requestedReadPerms);
        Session session = Session.getActiveSession();
        if(session!=null && session.isOpened()){
        	session.requestNewReadPermissions(reauthRequest);
        }else{
        	authState = STATE_IDLE;
        	finishWithResult(-2,null);
        }
    }
    
    private void requestPublishPermissions(){
    	// Mirrors requestReadPermissions, but for the write list, and checks the result against
    	// requestedWritePerms.
    	authState = STATE_REQ_PUBLISH;
    	
    	Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(FbAuthActivity.this,requestedWritePerms);
        EdoLog.d(TAG,"ReqPublishPermissions");
        Session session = Session.getActiveSession();
        if(session!=null && session.isOpened()){
        	session.requestNewPublishPermissions(reauthRequest);
        }else{
        	authState = STATE_IDLE;
        	finishWithResult(-2,null);
        }

    }
    
    private void fetchUserProfile(){
    	
    	// STATE_REQ_PROFILE also keeps the OPENED_TOKEN_UPDATED branch from resetting the state
    	// back to idle.
    	authState = STATE_REQ_PROFILE;
    	
        loadingDialog = EdoDialogHelper.loading(null,dialogCallback);
        loadingDialog.show(this.getSupportFragmentManager(),"fbauth");
        EdoLog.d(TAG,"RequestUserProfile");
       (new ProfileFetchTask()).execute();
    }
    
    /**
     * The Graph requests run on the background thread because executeAndWait blocks; the result is
     * handed back on the UI thread through onPostExecute.
     */
    class ProfileFetchTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return fetchProfile(params);
		}
		
		@Override
		protected void onPostExecute (Integer result){
			deliverResult(result);
		}
		
        /**
         * Returns -1 when no open session exists or when the /me request fails; the picture
         * request cannot change the result, and 0 is returned only after the token and provider
         * are stored.
         */
        protected Integer fetchProfile(Void... parms){
        	int result = -1;
        	Session session = Session.getActiveSession();
        	if(session == null || !session.isOpened()){
        		return result;
        	}
        	Request meRequest = new Request(session,
                    "/me",
                    null,
                    HttpMethod.GET,
                    null
            );
            
    		Response meResponse = meRequest.executeAndWait();
    		EdoLog.d(TAG, "meResp:"+meResponse);
    		
        	if(meResponse.getError()!=null ){
        		result = -1;
        		return result;
        	}
        	else{
        		// validatedId is always stored from "id"; first name, last name and email are
        		// added only when the response contains them.
        		Map<String,Object> usrMap = (Map<String,Object>)meResponse.getGraphObject().asMap();
        		resultInfo.put("validatedId", usrMap.get("id"));
        		if(usrMap.containsKey("first_name"))
        			resultInfo.put("firstName", usrMap.get("first_name"));
        		if(usrMap.containsKey("last_name"))
        			resultInfo.put("lastName", usrMap.get("last_name"));
        		if(usrMap.containsKey("email"))
        			resultInfo.put("email", usrMap.get("email"));
            }
    		{
    			Bundle params = new Bundle();
    			// With redirect false the picture endpoint returns JSON whose data.url holds the
    			// image address, which is read below.
    			params.putBoolean("redirect", false);
    	        params.putString("height", "200");
    	        params.putString("type", "normal");
    	        params.putString("width", "200");
    	        Request imgRequest = new Request(session,
    	                "/me/picture",
    	                params,
    	                HttpMethod.GET,
    	                null
    	        );
    	        
    			Response picResponse = imgRequest.executeAndWait();
    			EdoLog.d(TAG, "picResp:"+picResponse);
        		// A failed picture request does not fail the whole profile fetch
        		if( picResponse.getError()==null ){
        			JSONObject json = picResponse.getGraphObject().getInnerJSONObject();
        			if(json.has("data")){
        				JSONObject data = json.optJSONObject("data");
        				if(data!=null){
        					String imgUrl = data.optString("url");
        					if(!TextUtils.isEmpty(imgUrl)){
        						resultInfo.put("profileImageURL", imgUrl);
        					}
        				}
        			}
    	    	}
    		}
    		
        	String tokenKey = session.getAccessToken();
        	resultInfo.put("tokenKey", tokenKey);
			List<String> permissions = session.getPermissions();
			if(permissions!=null){
				resultInfo.put("permissions", joinPermissions(permissions));
				// The stored form is the list's toString, such as "[email, user_photos]", while
				// the result map gets the comma-joined "email,user_photos".
				PermissionManager.storePermissions("Facebook", permissions.toString());
			}
			Date expiresAt = session.getExpirationDate();
			if(expiresAt!=null){
				// Converts milliseconds to whole seconds, so 90,500 ms is stored as "90".
				long expiresL = expiresAt.getTime()/1000;
				resultInfo.put("expires", String.valueOf(expiresL));
			}
			resultInfo.put("provider", "Facebook");
			result = 0;
        	return result;
        }
        
        protected void deliverResult(Integer result){
            // After the loading dialog is cancelled, the fetched info is discarded and the result
            // is reported as -2.
            if(cancelled){
                finishWithResult(-2, null);
                return;
            }
            finishWithResult(result.intValue(), resultInfo);
        }
    	
    }
    
	/**
	 * Joins with commas and no spaces; a null or empty list yields "".
	 */
	private String joinPermissions(List<String> permissions){
		String permString = "";
        if (permissions != null && permissions.size() > 0) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String p : permissions) {
                if (first) {
                    builder.append(p);
                    first = false;
                } else {
                    builder.append(",").append(p);
                }
            }
            permString = builder.toString();
        }
        
        return permString;
	}
    
}
