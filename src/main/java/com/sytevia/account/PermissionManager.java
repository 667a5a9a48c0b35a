/*
 * Tracks and obtains a user's authorization with external providers and mail accounts, keyed by
 * permission strings of the form "Provider|perm,perm". One shared instance answers whether a
 * provider is connected and holds the listed permissions by combining the connection state from
 * UserManager with permission lists kept in preferences or, for Facebook, in UserManager. connect
 * and reconnect pick, per provider, a generic adapter, the Facebook or Dropbox helper, or a
 * credential dialog. Those routes report to authCallback, which saves the returned account through
 * the data service and then notifies the caller. Only the most recent single and multi callbacks
 * are kept, so an overlapping request replaces the earlier request's callback.
 */
package com.sytevia.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.dropbox.client2.android.AuthActivity;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.PermissionsRequestActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.brickred.socialauth.android.SocialAuthAdapter;

public class PermissionManager {
	public static String TAG = "PermissionManager";
	
	/**
	 * Receives the outcome of the latest single-provider connect or reconnect; authCallback and
	 * onMultiAccountActivityDestroyed call it, and each new request overwrites it.
	 */
	private EdoPermissionCallback permissionCallback;
	/**
	 * Set by the list and Recipe forms of connect and called with code 0 from
	 * onMultiPermissionDestroyed once the permissions screen goes away.
	 */
	private EdoPermissionCallback multiPermissionCallback;
	
	/**
	 * Holds the last generic adapter created by connect, so the authorization in progress stays
	 * referenced until it reports to authCallback.
	 */
	private SocialAuthAdp socialAuth = null;
	
	/**
	 * Set only for Facebook requests and cleared by authCallback after every result, success or
	 * failure.
	 */
	private SocialAuthFacebook facebookAuth;
	private static PermissionManager instance = null;
	
	/**
	 * Lazily creates the single instance; synchronized so two threads calling first cannot each
	 * build one and split the callback fields between them.
	 */
	public static synchronized PermissionManager getInstance(){
		if( instance == null ){
			instance = new PermissionManager();
		}
		return instance;
	}
	
	public String accessToken( String providerName ){
		// Reads the "accessToken" entry of the user's per-provider account map; an unknown
		// provider name keeps the empty string, and a map without that entry gives null. Facebook
		// is matched with exact case, the other names ignoring case.
		User user = UserManager.getInstance().user();
		String accessToken = "";
		if (providerName.equals("Facebook")) {// Facebook
			accessToken = (String) user.facebookAccount.get("accessToken");
		} else if (providerName.equalsIgnoreCase("Twitter")) {
			accessToken = (String) user.twitterAccount.get("accessToken");
		} else if (providerName.equalsIgnoreCase("LinkedIn")) {
			accessToken = (String) user.linkedInAccount.get("accessToken");
		} else if (providerName.equalsIgnoreCase("Evernote")) {
			accessToken = (String) user.evernoteAccount.get("accessToken");
		} else if (providerName.equalsIgnoreCase("Dropbox")) {
			accessToken = (String) user.dropboxAccount.get("accessToken");
		} else if (providerName.equalsIgnoreCase("Box")) {
			accessToken = (String) user.boxAccount.get("accessToken");
		} else if (providerName.equalsIgnoreCase("Instagram")) {
			accessToken = (String) user.instagramAccount.get("accessToken");
		}
		return accessToken;
	}
	
	public String tokenSecret( String providerName ){
		// Same lookup for the "secretToken" entry; Facebook, Instagram and unknown names have no
		// branch here and return the empty string.
		User user = UserManager.getInstance().user();
		String tokenSecret = "";
		if (providerName.equalsIgnoreCase("Twitter")) {
			tokenSecret = (String) user.twitterAccount.get("secretToken");
		} else if (providerName.equalsIgnoreCase("LinkedIn")) {
			tokenSecret = (String) user.linkedInAccount.get("secretToken");
		} else if (providerName.equalsIgnoreCase("Evernote")) {
			tokenSecret = (String) user.evernoteAccount.get("secretToken");
		} else if (providerName.equalsIgnoreCase("Dropbox")) {
			tokenSecret = (String) user.dropboxAccount.get("secretToken");
		} else if (providerName.equalsIgnoreCase("Box")) {
			tokenSecret = (String) user.boxAccount.get("secretToken");
		}
		return tokenSecret;
	}
    
    /**
     * Check if the required permissions already granted, 
     * 
     * @param permissionStr format: accountName|permission,permission
     * @return
     */
    public boolean isConnected( String permissionStr ) {
    	// A null or empty string counts as connected. Otherwise the part before "|" picks the
    	// provider: "Twitter|read" checks that Twitter is connected and then that "read" is in its
    	// stored permissions, while "Twitter" or "Twitter|" (split drops the trailing empty part)
    	// checks the connection only.
    	boolean result = true;
        if (!TextUtils.isEmpty(permissionStr)) {

            // The bar is escaped because split takes a regular expression, where a bare "|"
            // matches the empty string and would split between every character.
            String[] arr = permissionStr.split("\\|");
            String providerName = arr[0];
            int providerType = AccountUtils.getProviderType(providerName); 

            // This provider type has no connection state to query; only the user's own profile
            // fields decide, and with nothing after the bar the result stays true.
            if (providerType == 999) { // Special
                                       // permission
                                       // for edoz
                                       // system

                if (arr.length > 1) {
                    // Check permissions are provided
                    result = hasRequiredUserInfo( arr[1] );
                } 
            } else {
                // Permissions are checked only when connected, so a disconnected provider fails
                // even if an old list is still stored in preferences.
                boolean permissionGranted = UserManager.getInstance().isConnected(providerType);
                if( permissionGranted && arr.length > 1 ){
                    permissionGranted = hasPermissions( providerName, arr[1] );
                }
                result = permissionGranted;
            }
        }
        return result;
    }
    
    /**
     * Connect to the provider named at the start of the permission string.
     * @param permissionStr "accountName|permission,permission,permission"
     * @param context
     * @param callback
     */
    public void connect( String permissionStr, FragmentActivity context, EdoPermissionCallback callback ){
		
    	// Stored before branching so the result that reaches authCallback gets back to this
    	// caller; the Contacts branch answers the given callback directly instead.
    	permissionCallback = callback;
    	
        // Providers are matched by prefix in this order. A string matching none of them starts
        // nothing and no callback is ever called, though it has already replaced
        // permissionCallback.
        if (permissionStr.startsWith("Facebook")) {
			
        	facebookAuth = SocialAuthFacebook.getInstance( SocialAuthAdapter.Provider.FACEBOOK, authCallback, context);
        	
        	String[] arr = permissionStr.split("\\|");
        	        	
            // The whole string is passed, so both the Facebook connection state and the permission
            // list after the bar must hold before the login is skipped.
            if ( isPermissionGranted(permissionStr) ) {
            	// Posted rather than called inline, so the caller's callback runs after connect
            	// has returned, as it would after a real login. authCallback gets code 0 with no
            	// values, saves nothing and reports the message for code 0.
            	AQUtility.post(new Runnable(){
    				
    				@Override
    				public void run() {
    					EdoLog.d(TAG, "has owned facebook permission");
    					authCallback.callback(0, null);
    				}
            	});
			} else {
				// Requests the permission list after the bar, or null when the string names only
				// Facebook.
				facebookAuth.authorize(arr.length > 1 ? arr[1] : null );
			}
		} else if (permissionStr.startsWith("LinkedIn")) {
	        // For the generic providers the permission list after the bar is not passed on; the
	        // adapter gets only the provider and authCallback.
	        socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.LINKEDIN, authCallback, context);
	        socialAuth.authorize();
		} else if (permissionStr.startsWith("Twitter")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.TWITTER, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("Evernote")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.EVERNOTE, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("Dropbox")) {
			// With the Dropbox app installed the dedicated helper is used; otherwise the generic
			// adapter handles the login.
			if( AuthActivity.hasDropboxApp(context) ){
				SocialAuthDropbox dropbox = SocialAuthDropbox
						.getInstance( SocialAuthAdapter.Provider.DROPBOX, authCallback, context);
				dropbox.authorize();
			} else {
				socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.DROPBOX, authCallback, context);
				socialAuth.authorize();
			}
		} else if (permissionStr.startsWith("Box")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.BOX, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("Salesforce")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.SALESFORCE, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("Instagram")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.INSTAGRAM, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("EdoUser")) {
			// The dialog is pre-filled with the profile values already known, read from user-info
			// fields 1, 2 and 4 into first name, last name and email. authCallback saves results
			// whose provider is "EdoUser" through saveUserInfo.
			HashMap<String, Object> user = new HashMap<String, Object>();
			
			UserManager userManager = UserManager.getInstance();
	    	String firstName = userManager.getUserInfo( 1 );
			String lastName = userManager.getUserInfo( 2 );
			String email = userManager.getUserInfo( 4 );

			user.put("firstName", firstName);
			user.put("lastName", lastName);
			user.put("email", email);
			
			EdoUserObjAuthDlg objAuthDlg = new EdoUserObjAuthDlg( context, "EdoUser", permissionStr, authCallback, user );
	        objAuthDlg.show();
		} else if (permissionStr.startsWith("Google")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.GOOGLE, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("Yahoo")) {
			socialAuth = new SocialAuthAdp( SocialAuthAdapter.Provider.YAHOO, authCallback, context);
			socialAuth.authorize();
		} else if (permissionStr.startsWith("Contacts")) {
			// No login is started here, so success is reported at once and no account is saved; a
			// null callback is allowed.
			if( null != callback ){
				callback.callback( 0, null);
			}
		} else if (permissionStr.startsWith("IMAP")) {
			// IMAP, Exchange, POP and Hotmail collect credentials in a dialog. authCallback stores
			// IMAP and POP results under type 26, Hotmail under 37 and Exchange under 24, with the
			// values as returned.
			EdoAuthDialog dialog = new EdoAuthDialog(context, "IMAP", permissionStr, authCallback, null );
			dialog.show();
		} else if (permissionStr.startsWith("Exchange")) {
			EdoAuthDialog dialog = new EdoAuthDialog(context, "Exchange", permissionStr, authCallback, null );
			dialog.show();
		} else if (permissionStr.startsWith("POP")) {
			EdoAuthDialog dialog = new EdoAuthDialog(context, "POP", permissionStr, authCallback, null );
			dialog.show();
		} else if (permissionStr.startsWith("Hotmail")) {
			EdoAuthDialog dialog = new EdoAuthDialog(context, "Hotmail", permissionStr, authCallback, null );
			dialog.show();
		}
	}
    
    /**
     * With no callback the result still passes through authCallback, which saves the account but
     * has nobody to notify.
     */
    public void connect( String permissionStr, FragmentActivity context ){
    	connect( permissionStr, context, null );
    }
    
    public void connect( Recipe recipe, FragmentActivity context, EdoPermissionCallback callback ){
    	// Works like the list form below, but the permissions come from the recipe and its doId
    	// travels as "TASK_TYPE". The callback fires only through onMultiPermissionDestroyed, with
    	// code 0 whatever was granted.
    	ArrayList<String> permissions = recipe.permissionsForDiscovery();
    	multiPermissionCallback = callback;
        Intent intent = new Intent(context, PermissionsRequestActivity.class);
        intent.putExtra("permissions", permissions);
        intent.putExtra("TASK_TYPE", recipe.doId );
        context.startActivity(intent);
    }
    
    public void connect( ArrayList<String> permissions, FragmentActivity context, EdoPermissionCallback callback ){
    	
    	multiPermissionCallback = callback;
        // Launch the PermissionsRequestActivity to display the permission's requests.
        Intent intent = new Intent(context, PermissionsRequestActivity.class);
        // The ArrayList goes into the intent through the Serializable overload of putExtra.
        intent.putExtra("permissions", permissions);
        context.startActivity(intent);
    }
    
    public void reconnect( String permissionStr, FragmentActivity context, HashMap<String, Object> account ){
    	reconnect( permissionStr, context, account, null );
    }
    
    public void reconnect( String permissionStr, FragmentActivity context, HashMap<String, Object> account, EdoPermissionCallback callback ){
    	
    	// Only the three mail-server types can be pre-filled from an existing account. Every other
    	// name, Hotmail included, goes through a fresh connect, and the account map is not used.
    	String authDlgType = null;
		if( permissionStr.startsWith("IMAP") ){
			authDlgType = "IMAP";
		} else if( permissionStr.startsWith("Exchange") ){
			authDlgType = "Exchange";
		} else if( permissionStr.startsWith("POP") ){
			authDlgType = "POP";
		}
		
		if( authDlgType != null ){
			// Set here only on the dialog path, because connect sets it itself on the other path.
			permissionCallback = callback;
			EdoAuthDialog dialog = new EdoAuthDialog(context, authDlgType, permissionStr, authCallback, account );
			dialog.show();
		} else {
			connect( permissionStr, context, callback );
		}
    }
    
    /**
     * Disconnect the provider 
     * @param permissionStr provider name the permission string starts with
     */
    public void disconnect( String permissionStr, Context context ){
    	
    	// Each provider is deleted with the same account-type number authCallback uses when saving
    	// it, for example 14 for LinkedIn and 2 for Facebook. Google, Yahoo, the mail accounts and
    	// any other name open the account info screen instead of deleting.
    	IEdoDataService dataService = EdoApplication.getDataService();
    	if( permissionStr.startsWith("Facebook")){
			dataService.delAccount(2, null, null);
		} else if( permissionStr.startsWith("LinkedIn")){
			dataService.delAccount(14, null, null);
		} else if(permissionStr.startsWith("Twitter")){
			dataService.delAccount(5, null, null);
		} else if(permissionStr.startsWith("Evernote")){
			dataService.delAccount(25, null, null);
		} else if(permissionStr.startsWith("Dropbox")){
			dataService.delAccount(15, null, null);
		} else if(permissionStr.startsWith("Box")){
			dataService.delAccount(29, null, null);
		} else if(permissionStr.startsWith("Salesforce")){
			dataService.delAccount(30, null, null);
		} else if(permissionStr.startsWith("Instagram")){
			dataService.delAccount(36, null, null);
		} else{
			Intent intent = new Intent( context, AccountInfoActivity.class );
			intent.putExtra("account_type", permissionStr );
			context.startActivity(intent);
		} 
    }
    
    /**
     * Passes the provider type as the result code, with no values, to whoever started the last
     * single request; respBundle is not passed on.
     */
    public void onMultiAccountActivityDestroyed( int providerType, HashMap<String, Object> respBundle ){
    	if( permissionCallback != null ){
    		permissionCallback.callback(providerType, null);
    	}
    }
    
    /**
     * Code 0 is sent whatever the user granted, so a caller learns the real outcome by checking
     * again with isConnected or isPermissionGranted.
     */
    public void onMultiPermissionDestroyed(){
    	if( multiPermissionCallback != null ){
    		multiPermissionCallback.callback(0, null);
    	}
    }
	
	/**
	 * Stored under "Permisssion" plus the provider name, the key getStoredPermissions reads.
	 * Facebook lists come from UserManager instead, so a Facebook list stored here does not affect
	 * the checks.
	 */
	public static void storePermissions( String providerName, String permissions ){
		EdoUtilities.setPref("Permisssion"+providerName, permissions);
	}
	
	public static void resetPermissions( String providerName ){
		EdoUtilities.removePref( "Permisssion"+providerName );
	}

	private static String getStoredPermissions( String providerName ){
		String grantedPermissions = null;
		if ("Facebook".equalsIgnoreCase(providerName)) {
			grantedPermissions = UserManager.getInstance().getFbPermissions();
		} else {
			grantedPermissions = EdoUtilities.getPref("Permisssion"+providerName);
		}
		return grantedPermissions;	
	}
	
	/**
	 * With no stored list the result is false, even for an empty request; with a stored list an
	 * empty request passes. Each requested name must occur in the stored string as a substring.
	 * For a stored "email,publish_actions", the request "email,publish_stream" passes because
	 * publish_stream is mapped to publish_actions first.
	 */
	private static boolean hasPermissions( String providerName, String permissionStr ){
		
        boolean result = false;
        String grantedPermissions = getStoredPermissions( providerName );
        if ( grantedPermissions != null && grantedPermissions.length() != 0 ) {
            if (permissionStr == null || permissionStr.length() == 0) {
                result = true;
            } else {
                String[] permissionArr = permissionStr.split(",");

                for (int i = 0; i < permissionArr.length; i++) {
                    String permissionName = permissionArr[i];
                    if ("publish_stream".equals(permissionName)) {
                        permissionName = "publish_actions";
                    }
                    // Stops at the first requested name that is missing.
                    if (!grantedPermissions.contains(permissionName)) {
                        return false;
                    }
                }
                result = true;
            }
        }
        return result;
	
	}
	
	/**
	 * Every login route reports here. Codes 0 and -5 with values are saved according to their
	 * "provider" entry, and a failed save turns the code into -8. For -2, only the EdoUser dialog
	 * gets its own text. Other failures use the "message" value when present, and any code still
	 * without text gets EdoDialogHelper's string for that code. The caller receives the code with
	 * the text under "errorMessage".
	 */
	private SocialAuthAdp.SocialAuthCallback authCallback = new SocialAuthAdp.SocialAuthCallback() {
		
		@Override
		public void callback(int errCode, HashMap<String, Object> values) {
			EdoLog.d(TAG, "AuthenticationCallback code = " + errCode + " values = " + (values != null ? values.keySet() : null) );
			String msg = null;
			// A success with null values, as posted by connect for an already granted Facebook
			// request, saves nothing and keeps code 0.
			if( (errCode == 0 || errCode == -5) && values != null ){
				//Record event on success
				Object objProvider = values.get("provider");
				if (objProvider != null) {
					String providerName = objProvider.toString();
					boolean result = true;
					if (providerName.equalsIgnoreCase("Facebook")) {
						result = saveFacebookAccount( values );
					} else if (providerName.equalsIgnoreCase("LinkedIn")) {
						result = addSocialAccount(14, values );
					} else if (providerName.equalsIgnoreCase("Twitter")) {
						result = addSocialAccount(5, values );
					} else if (providerName.equalsIgnoreCase("Evernote")) {
						result = addSocialAccount(25, values );
					} else if (providerName.equalsIgnoreCase("Dropbox")) {
						result = addSocialAccount(15, values );
					} else if (providerName.equalsIgnoreCase("Box")) {
						result = addTokenAccount( 29, values );
					} else if (providerName.equalsIgnoreCase("Salesforce")) {
						result = addOAuth2Account( 30, values );
					} else if (providerName.equalsIgnoreCase("Instagram")) {
						result = addTokenAccount( 36, values );
					} else if (providerName.equalsIgnoreCase("Google")) {
						result = addGoogleOrYahooAccount( 21, values );
					} else if (providerName.equalsIgnoreCase("Yahoo")) {
						result = addGoogleOrYahooAccount( 13, values );
					} else if (providerName.equalsIgnoreCase("IMAP") || providerName.equalsIgnoreCase("POP")) {
						result = addAccountWithoutProvider(26, values);
					} else if (providerName.equalsIgnoreCase("Hotmail")) {
						result = addAccountWithoutProvider(37, values);
					} else if (providerName.equalsIgnoreCase("Exchange")) {
						result = addAccountWithoutProvider(24, values);
					} else if (providerName.equalsIgnoreCase("EdoUser")) {
						result = saveUserInfo(values);
					}
					
					//Save failed
					if( !result ){
						errCode = -8;
					}
					
					// Facebook connections are left out of this event. A LinkedIn result, for
					// example, logs "U_ConnLinkedInEverOn" whether or not its save succeeded.
					if( !providerName.equalsIgnoreCase("Facebook") ) {
                        EdoReporting.logUniqueEvent("U_Conn"+providerName+"EverOn");
					}
				}
			} else if( errCode == -2){
				String providerName = "";
				if( values != null && values.containsKey("provider"))
					providerName = values.get("provider").toString();
				
				if( "EdoUser".equalsIgnoreCase(providerName)){
					msg = "Oops!\nYour name and email address are required to send a birthday greeting via email.";
				}
			} else if( values != null ){
				Object msgObj = values.get("message");
                if( msgObj != null )
                    msg = msgObj.toString();
			}
			
			if( msg == null ){
				msg = EdoDialogHelper.getAuthString(errCode);
			}
			
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("errorMessage", msg);
			if( permissionCallback != null ){
				permissionCallback.callback(errCode, param);
			}
			
			// Cleared after every result, so the next Facebook connect builds its helper again.
			if( facebookAuth != null ){
				facebookAuth.reset();
				facebookAuth = null;
			}
		}
	};
	
	
	/**
	 * Copies the token pair, the id and the profile picture into a new account map. The display
	 * name joins the names with one space: "Ann" and "Lee" give "Ann Lee", and a last name "Lee"
	 * alone gives "Lee" with no leading space. The method returns true whatever addAccount does.
	 */
	private boolean addSocialAccount( int accountType, HashMap<String, Object> values ){
		HashMap<String, Object> accountInfo = new HashMap<String, Object>();
		Object accessToken = values.get("tokenKey");
		Object secretToken = values.get("tokenSecret");
		accountInfo.put("accessToken", accessToken );
		accountInfo.put("secretToken", secretToken );
		
		Object tmpObj = values.get("validatedId");
		// An empty id is left out, like a missing one.
		if( tmpObj != null && tmpObj.toString().length() > 0 ){
			accountInfo.put("account", tmpObj);
		}
		
		tmpObj = values.get("firstName");
		Object lastNameObj = values.get("lastName");
		String accountDisplayName = "";
		if( tmpObj != null ){
			accountDisplayName += tmpObj;
		}
		
		if ( lastNameObj != null) {
			if( !TextUtils.isEmpty(accountDisplayName) ){
				accountDisplayName += " ";
			}
			accountDisplayName = accountDisplayName + lastNameObj;
		}
		
		if( !TextUtils.isEmpty(accountDisplayName) ) {
			accountInfo.put("accountDisplayName", accountDisplayName);
		}
		
		tmpObj = values.get("profileImageURL");
		if( tmpObj != null ){
			accountInfo.put("profileImageURL", tmpObj);
		}
		
		EdoApplication.getDataService().addAccount(accountType, accountInfo);
		return true;
		
	}
	
	/**
	 * Stores the access and refresh tokens, the latter even when null, plus the id, email and
	 * "instance_url" when present; returns true whatever addAccount does.
	 */
	private boolean addOAuth2Account( int accountType, HashMap<String, Object> values ){

		HashMap<String, Object> accountInfo = new HashMap<String, Object>();
		
		Object accessToken = values.get("tokenKey");
		Object refreshToken = values.get("refreshToken");
		Object tmpObj = values.get("validatedId");
		Object emailObj = values.get("email");
		accountInfo.put("accessToken", accessToken );
		accountInfo.put("refreshToken", refreshToken );
		if( tmpObj != null ){
			accountInfo.put("account", tmpObj);
		}
		
		if( emailObj != null ){
			accountInfo.put("email", emailObj);
		}
		
		tmpObj = values.get("instance_url");
		if( tmpObj != null ){
			accountInfo.put("instance_url", tmpObj);
		}
		
		EdoApplication.getDataService().addAccount(accountType, accountInfo);
		return true;
	}
	
	/**
	 * Refresh token and expiry are added only when present. The granted "scope" text is stored as
	 * the permission list under the provider name AccountUtils gives for this type, which is what
	 * hasPermissions later reads.
	 */
	private boolean addTokenAccount( int accountType, HashMap<String, Object> values ){
		HashMap<String, Object> accountInfo = new HashMap<String, Object>();
		Object accessToken = values.get("tokenKey");
		Object tmpObj = values.get("validatedId");
		Object expiresObj = values.get("expires");
		Object refreshToken = values.get("refreshToken");
		
		accountInfo.put("accessToken", accessToken );
		
		if( tmpObj != null ){
			accountInfo.put("account", tmpObj);
		}
		
		if( refreshToken != null ){
			accountInfo.put("refreshToken", refreshToken);
		}
		
		if( expiresObj != null ){
			accountInfo.put("expires", expiresObj);
		}
		
		Object scopeObj = values.get("scope");
		if( scopeObj != null)
			storePermissions( AccountUtils.getProviderName(accountType), scopeObj.toString());
		
		EdoApplication.getDataService().addAccount(accountType, accountInfo);
		return true;
	}
	
	private boolean addGoogleOrYahooAccount( int accountType, HashMap<String, Object> values ){
    	boolean result = false;
    	Object accessToken = values.get("tokenKey");
		Object secretToken = values.get("tokenSecret");
		Object objExpires = values.get("expires");
		
		long expires = 0;
		
		// The value is a lifetime in seconds made absolute: "3600" received when the clock reads
		// 1,000,000,000 seconds becomes 1,000,003,600. Unparsable text or 0 stays 0 and is not
		// shifted.
		if (objExpires != null) {
			try {
				expires = Long.parseLong(objExpires.toString());
			} catch (Exception e) {
				EdoLog.e(TAG, "Parsing expires error !");
				expires = 0;
			}
			
			if ( expires != 0 ) {
				expires += System.currentTimeMillis() / 1000;
			}
		}

		Object tmpObj = values.get("validatedId");
		Object accountDisplayName = values.get("accountDisplayName");
		
		Object objProvider = values.get("provider");
		if (objProvider != null) {
			String providerName = objProvider.toString();
			EdoLog.d(TAG, providerName + " is connected");
			// The type must agree with the provider, 21 with Google and 13 with Yahoo. A mismatch
			// or a missing provider saves nothing and returns false, which authCallback reports as
			// -8.
			if( (providerName.equalsIgnoreCase("Google") && accountType == 21 ) || 
					(providerName.equalsIgnoreCase("Yahoo") && accountType == 13 ) ){
				HashMap<String, Object> account = new HashMap<String, Object>();
				account.put("accessToken", accessToken);
				account.put("tokenSecret", secretToken);
				account.put("expires", expires);
				account.put("account", tmpObj);
				account.put("accountDisplayName", accountDisplayName);
				// Type 21 also keeps its refresh token and an optional "noEmail" flag; type 13
				// keeps its "sessionHandle".
				if( accountType == 21 ){
					account.put("refreshToken", values.get("refreshToken"));
					if( values.containsKey("noEmail")){
						Object noEmail = values.get("noEmail");
						account.put("noEmail", noEmail);
					}
				} else if( accountType == 13 ){
					account.put("sessionHandle", values.get("sessionHandle"));
				}
				
				// Unlike the other add helpers, this one returns the data service's own result.
				result = EdoApplication.getDataService().addAccount(accountType, account);
			} else {
				EdoLog.e( TAG, "account not match: provider=" + providerName + " type=" + accountType);
			}
		}
		return result;
	}
	
	private boolean addAccountWithoutProvider(int accountType,
			HashMap<String, Object> values) {
		// Removes the key from the caller's map before storing it; authCallback has already read
		// the provider name, so its branch choice is unaffected.
		values.remove("provider");
		return EdoApplication.getDataService().addAccount(accountType, values);
	}
	
	private boolean saveUserInfo( HashMap<String, Object> values ){
		
		// The data service's result decides whether authCallback reports -8.
		return EdoApplication.getDataService().setUserInfo( values );
	}
	
	private boolean saveFacebookAccount( HashMap<String, Object> values ) {
		
		boolean result = true;
		
		// A null map, or one with at most one entry, counts as nothing to save and returns true.
		if( null != values && values.size() > 1 ){
			Object accessToken = values.get("tokenKey");
			Object secretToken = values.get("tokenSecret");
			Object objExpires = values.get("expires");
			
			HashMap<String, Object> account = new HashMap<String, Object>();
			
			if(accessToken != null){
				account.put("fbAccessToken", accessToken);
				if( null != secretToken ){
					account.put("fbTokenSecret", secretToken);
				}
				if( null != objExpires ){
					account.put("fbExpirationDate", objExpires);
				}
				
				Object validateIdObj = values.get("validatedId");
				Object firstNameObj = values.get("firstName");
				Object lastNameObj = values.get("lastName");
				Object emailObj = values.get("email");
				Object genderObj = values.get("gender");
				Object birthdayObj = values.get("birthday");
				Object profileImage = values.get("profileImageURL");
				Object permissionsObj = values.get("permissions");
				
				if( validateIdObj != null ){
					account.put("fbId", validateIdObj.toString() );
				}
				
				if( firstNameObj != null ){
					account.put("firstName", firstNameObj.toString() );
				}
				
				if( lastNameObj != null ){
					account.put("lastName", lastNameObj.toString() );
				}
				
				if( emailObj != null ){
					account.put("email", emailObj.toString() );
				}
				
				if( genderObj != null ){
					account.put("gender", genderObj.toString());
				}
				
				if( birthdayObj != null ){
					account.put("birthday", birthdayObj.toString());
				}
				
				if( profileImage != null ){
					account.put("profileImageURL", profileImage.toString() );
				}
				
				if( permissionsObj != null ){
					account.put("permissions", permissionsObj );
				}
				IEdoDataService dataService = EdoApplication.getDataService();
				if( dataService != null ){
					// Connection state 1 means the account already exists, so it is updated in
					// place rather than added again. With no data service nothing is stored, yet
					// the result stays true.
					if( dataService.getConnectionState(2) == 1 ){
						dataService.updateAccount(2, account);
					} else {
						dataService.addAccount( 2, account );
					}
				}
			} else {
				// A missing token returns false, which authCallback reports as -8.
				EdoLog.e(TAG, "fbAccessToken cannot be null!");
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Only "email" and "name" are checked. A name passes if either first or last name is set, for
	 * example "Ann" with an empty last name. Other entries are ignored, so "phone" alone passes.
	 */
	private boolean hasRequiredUserInfo( String permissionStr ){
		String[] permissionArr = permissionStr.split(",");
		
		UserManager userManager = UserManager.getInstance();
		
		for( int i = 0; i< permissionArr.length; i++ ){
			if( "email".equals( permissionArr[i] )){
				String email = userManager.getUserInfo( 4 );
				if( TextUtils.isEmpty(email) ) {
					return false;
				}
			} else if( "name".equals( permissionArr[i]) ){
				String firstName = userManager.getUserInfo( 1 );
				String lastName = userManager.getUserInfo( 2 );
				
				if( TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) ){
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Check if the permissions are granted for the required providers
	 * 
	 * @param permission
	 * @return
	 */
	public static boolean isPermissionGranted( String permission ){
		// Without a bar, only connection state 1 counts. With a bar, the provider must also be
		// connected, and then the list after it is checked against the stored Facebook
		// permissions; connect calls this only for strings starting with Facebook. "Facebook|"
		// splits to one element, so the connection alone decides.
		boolean result = false;
		if( !TextUtils.isEmpty(permission) ){
			
			int loc = permission.indexOf("|");
			if( loc == -1 ){
				int accountType = AccountUtils.getProviderType(permission);
				if( UserManager.getInstance().getConnectionState( accountType ) == 1 ){
					result = true;
				}
			} else {
				String[] arr = permission.split("\\|");
				
				int accountType = AccountUtils.getProviderType(arr[0]);
				if( UserManager.getInstance().getConnectionState( accountType ) == 1 ){
					result = true;
			    	if( arr.length == 1 ){
			    		return result;
			    	} else if( arr.length > 1 ) {
						result = hasPermissions("Facebook", arr[1] );
					}
				}
			}
		}
		
		return result;
	}
}
