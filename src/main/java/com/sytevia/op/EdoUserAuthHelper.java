/*
 * Builds and sends the authentication requests for account creation, login, account upgrade,
 * logout and external mail account validation, then turns the server replies into calls on an
 * EdoOpHelperCallback. Each public method builds a JSON body as a map and wraps it in a UTF-8
 * StringEntity. It sets up one of the nested AjaxCallback subclasses and starts it with async, so
 * each reply arrives in that subclass's callback method. The reply handlers pass on a result code,
 * an optional string (the access token or an error message) and an extras map that carries request
 * context such as userName and loginType back to the caller. The helper keeps no state between
 * requests.
 */
package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * A helper class, for login/logout/signup/validate
 */
public final class EdoUserAuthHelper {
    /**
     * Account types chosen by the caller; create, login and upgrade send the chosen value as a
     * decimal string in connectionId and loginType, for example ACCT_TYPE_GOOGLE gives "21".
     */
    public static final int ACCT_TYPE_EMAIL = 17;
    public static final int ACCT_TYPE_FACEBOOK = 2;
    public static final int ACCT_TYPE_GOOGLE = 21;
    public static final int ACCT_TYPE_DEVICEID = 0;
    /**
     * Both success constants are 0, the same value the auth handlers test ar.code against before
     * logging success events.
     */
    public static final int ACCOUNT_SUCCESS = 0;
    public static final int AUTH_SUCCESS = 0;

    /**
     * Several of these codes share the value 1, so a caller that receives 1 cannot tell a bad
     * user, bad password, auth error or unavailable name apart by code alone.
     */
    public static final int AUTH_ACCOUNTERROR = 901;
    public static final int AUTH_ACTPENDING = 705;
    public static final int AUTH_AUTHERROR = 1;
    public static final int AUTH_BADPASSWD = 1;
    public static final int AUTH_BADUSER = 1;
    public static final int AUTH_BADUSERPWD = 1;
    public static final int AUTH_FAILED_TEMPACCOUNTT = 3;
    public static final int AUTH_INVALIDACCOUNT = 801;
    public static final int AUTH_INVALIDHOST = 802;
    public static final int AUTH_SERVERERROR = 704;
    public static final int AUTH_UNACCEPTABLE_PASSWD = 2;
    public static final int AUTH_USERNAME_UNAVAILABLE = 1;

    /**
     * Selectors for validateAccount; IMAP and Hotmail both go to the IMAP service with the same
     * parameters.
     */
    public static final int AUTH_VALIDATE_IMAP = 1;
    public static final int AUTH_VALIDATE_EXCHANGE = 2;
    public static final int AUTH_VALIDATE_HOTMAIL = 3;
    public static final int AUTH_VALIDATE_POP = 4;

    static String cachedUrl = null;


    /**
     * Posts a new account to createAccount; for Facebook and Google, loginName is the provider
     * account id and password is the OAuth access token, and CreateAccountCallback reports the
     * outcome.
     */
    public static final void create(String loginName, String password, 
    		HashMap<String, Object> addtionlInfo, EdoOpHelperCallback callback, 
    		int acctType){
    	String url = EdoEnvironment.getServerUrl() + "/authentication/createAccount";
    	Map map = new HashMap();
    	// Copies the caller's map so later writes by the reply handler do not touch it;
    	// caller-supplied userName and loginType win over the defaults filled in below.
    	HashMap<String, Object> extras = new HashMap<String, Object>();
    	if(addtionlInfo != null)
    		extras.putAll(addtionlInfo);
    	if(!extras.containsKey("userName")){
    		extras.put("userName", loginName);
    	}
    	if(!extras.containsKey("loginType")){
    		extras.put("loginType", String.valueOf(acctType));
    	}
    	// Rejects null or empty credentials before any network call, reporting request type 0 and
    	// result -1, so no request is sent.
    	if(loginName == null || password == null || 
    			loginName.length() == 0 || password.length() == 0){
    		if(callback != null)
    			callback.callback(0, -1, null, null);
    		return;
    	}
    	// Facebook permissions are nested as accountInfo.permissions rather than sent at the top
    	// level.
    	if(acctType == ACCT_TYPE_FACEBOOK){
    		map.put("accountId", loginName);
    		map.put("oauthAccessToken", password);
    		if(addtionlInfo != null && addtionlInfo.containsKey("permissions")){
    			Object obj = addtionlInfo.get("permissions");	
    			Map infoMap = new HashMap();
    			infoMap.put("permissions", obj);
    			map.put("accountInfo", infoMap);
    		}
    		
    	}else if(acctType == ACCT_TYPE_GOOGLE){
    		// Google sends the same id and token pair as Facebook, plus an optional refresh token,
    		// an optional noEmail flag and the app's Google client id.
    		map.put("accountId", loginName);
    		map.put("oauthAccessToken", password);
    		if(addtionlInfo != null && addtionlInfo.containsKey("refreshToken")){
    			map.put("oauthRefreshToken", addtionlInfo.get("refreshToken"));
    		}
    		if(addtionlInfo != null && addtionlInfo.containsKey("noEmail"))
    			map.put("noEmail", addtionlInfo.get("noEmail"));
    		map.put("oauthClientID", EdoEnvironment.getGoogleClientId());
    	}
    	else{
    		// Any other account type, including email and device id, sends a plain user name and
    		// password.
    		map.put("userName", loginName);
    		map.put("password", password);
    	}
    	
    	map.put("connectionId", String.valueOf(acctType));
    	map.put("locale", EdoUtilities.getLocale());
    	map.put("deviceId", EdoUtilities.getDeviceId());
    	String pushToken = EdoUtilities.getPushToken();
    	// The push token is only added when it is non-null and non-empty.
    	if(pushToken != null && pushToken.length() > 0){
    		map.put("pushToken", pushToken);
    	}
    	
    	// Profile fields are copied only when their key exists, so absent keys are left out of the
    	// JSON rather than sent as null.
    	if(addtionlInfo != null){
    		if(addtionlInfo.containsKey("email"))
        		map.put("email", addtionlInfo.get("email"));
        	if(addtionlInfo.containsKey("firstName"))
        		map.put("firstName", addtionlInfo.get("firstName"));
        	if(addtionlInfo.containsKey("lastName"))
        		map.put("lastName", addtionlInfo.get("lastName"));
    	}
    	
    	
        String entityString = EdoUtilities.objToJsonString(map);
        StringEntity entity;
		try {
			// If the entity cannot be built, the caller gets the same 0, -1 result as for empty
			// credentials and no request goes out.
			entity = new StringEntity(entityString,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			if(callback != null)
				callback.callback(0, -1, null, null);
			return ;
		}
        
    	// The handler keeps the extras map and later adds errorMessage, userName and stage to it
    	// before handing it back.
    	CreateAccountCallback cb = new CreateAccountCallback(callback, acctType, extras);
    	Map params = new HashMap();
        // The %entity key makes AQuery post this entity as the raw request body instead of form
        // fields.
        params.put("%entity", entity);
        // String.class makes the reply arrive as a String, which the handlers cast to, and
        // uiCallback(true) delivers it on the UI thread.
        cb.url(url).type(String.class).uiCallback(true).params(params);
        // Memory and file caches are off so every call reaches the server.
        cb.memCache(false).fileCache(false).expire(1000);
    	cb.async(AQUtility.getContext());
    }
    
    
    /**
     * Posts credentials to the login endpoint; when async is true, local data is stored first
     * through EdoStoreDataHelper and the request is only sent after that step reports back.
     */
    public static final void login(String loginName, String password,
    		 EdoOpHelperCallback callback, int acctType, 
    		 Map<String, Object> extrasMap, boolean async){
    	String url = EdoEnvironment.getServerUrl() + "/authentication/login";
    	
    	// Unlike create, these extras always hold the given loginType and userName, with no caller
    	// override.
    	HashMap<String, Object> extras = new HashMap<String, Object>();
    	extras.put("loginType", String.valueOf(acctType));
    	extras.put("userName", loginName);
    	
    	LoginCallback cb = new LoginCallback(callback, extras);
    	Map map = new HashMap();
    	
    	// The body follows the same per-type layout as create but without locale, device id, push
    	// token or profile fields.
    	if(acctType == ACCT_TYPE_FACEBOOK){
    		map.put("accountId", loginName);
        	map.put("oauthAccessToken", password);
        	if(extrasMap != null && extrasMap.containsKey("permissions")){
    			Object obj = extrasMap.get("permissions");	
    			Map infoMap = new HashMap();
    			infoMap.put("permissions", obj);
    			map.put("accountInfo", infoMap);
    		}
    	}else if(acctType == ACCT_TYPE_GOOGLE){
    		map.put("accountId", loginName);
    		map.put("oauthAccessToken", password);
    		if(extrasMap != null && extrasMap.containsKey("noEmail"))
    			map.put("noEmail", extrasMap.get("noEmail"));
    		map.put("oauthClientID", EdoEnvironment.getGoogleClientId());
    	}else{
        	map.put("userName", loginName);
        	map.put("password", password);
    	}
    	map.put("connectionId", String.valueOf(acctType));
	    
		String entityString = EdoUtilities.objToJsonString(map);
	    StringEntity entity;
		try {
			entity = new StringEntity(entityString,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			if(callback != null)
				callback.callback(0, -1, null, null);
			return ;
		}
	    
	    Map params = new HashMap();
		params.put("%entity", entity);
	    cb.url(url).type(String.class).uiCallback(true).params(params);
	    cb.memCache(false).fileCache(false).expire(1000);
	    
	    // In this branch, cb.async runs from inside helperCallback, so the network request depends
	    // on EdoStoreDataHelper calling back.
	    if(async){
	    	// store local data first, then send the login request
	    	EdoOpHelperCallback helperCallback = new EdoOpHelperCallback() {

				@Override
				public void callback(int requestType, int resultCode,
						String resultObject, HashMap<String, Object> extras) {
					// A result of -7 ends here: no request is sent and the caller's callback is
					// never called.
					if(resultCode == -7)
						return ;
					EdoLog.d("Login", "storeDataCallback result = " + resultCode);
					// A result of -4 is passed straight to the caller with no token or extras, and
					// no login request is sent.
					if(resultCode == -4){
						if(callback != null)
							callback.callback(requestType, resultCode, null, null);
					} else{
						// Any other result from the store step, including 0, sends the prepared
						// login request.
						cb.async(AQUtility.getContext());
					}
				}
			};
	    	EdoStoreDataHelper helper = new EdoStoreDataHelper(helperCallback);
	    	helper.execute();
	    }
	    else
	    	cb.async(AQUtility.getContext());
    }


    /**
     * Posts to registerAccount, sending uniqueId as accessToken together with the new credentials;
     * UpgradeCallback reports the result.
     */
    public static final void upgrade(String loginName, String password, String uniqueId, 
    									HashMap<String, Object> extras, EdoOpHelperCallback callback, 
    									int acctType){
    	String url = EdoEnvironment.getServerUrl() + "/authentication/registerAccount";
    	HashMap<String, Object> additionalInfo = new HashMap<String, Object>();
    	if(extras != null)
    		additionalInfo.putAll(extras);
    	if(!additionalInfo.containsKey("userName")){
    		additionalInfo.put("userName", loginName);
    	}
    	if(!additionalInfo.containsKey("loginType")){
    		additionalInfo.put("loginType", String.valueOf(acctType));
    	}
    	// The handler is created before the body so it holds the merged extras even if entity
    	// creation later fails.
    	EdoAjaxCallback cb = new UpgradeCallback(callback, acctType, additionalInfo);
    	// Facebook logs its own event; Google logs none; every other type logs the generic connect
    	// event.
    	if(acctType == ACCT_TYPE_FACEBOOK)
    		EdoReporting.logEvent("I_FbConnect_2_Register");
    	else if(acctType != ACCT_TYPE_GOOGLE)
    		EdoReporting.logEvent("I_Connect_2_Register");
    	
    	Map map = new HashMap();
    	if(acctType == ACCT_TYPE_FACEBOOK){
    		map.put("accountId", loginName);
    		map.put("oauthAccessToken", password);
    		if(extras != null && extras.containsKey("permissions")){
    			Object obj = extras.get("permissions");	
    			Map infoMap = new HashMap();
    			infoMap.put("permissions", obj);
    			map.put("accountInfo", infoMap);
    		}
    			
    	}else if(acctType == ACCT_TYPE_GOOGLE){
    		map.put("accountId", loginName);
    		map.put("oauthAccessToken", password);
    		if(extras != null && extras.containsKey("refreshToken")){
    			map.put("oauthRefreshToken", extras.get("refreshToken"));
    		}
    		if(extras != null && extras.containsKey("noEmail"))
    			map.put("noEmail", extras.get("noEmail"));
    		map.put("oauthClientID", EdoEnvironment.getGoogleClientId());
    	}
    	else{
    		map.put("userName", loginName);
    		map.put("password", password);
    	}
	    
    	
    	map.put("connectionId", String.valueOf(acctType));
    	// The id given by the caller goes in the accessToken field; the credentials of the chosen
    	// account type go alongside it.
    	map.put("accessToken", uniqueId);
    	map.put("locale", EdoUtilities.getLocale());
    	map.put("deviceId", EdoUtilities.getDeviceId());
    	String pushToken = EdoUtilities.getPushToken();
    	if(pushToken != null && pushToken.length() > 0){
    		map.put("pushToken", pushToken);
    	}
    	if(extras != null){
    		if(extras.containsKey("email"))
        		map.put("email", extras.get("email"));
        	if(extras.containsKey("firstName"))
        		map.put("firstName", extras.get("firstName"));
        	if(extras.containsKey("lastName"))
        		map.put("lastName", extras.get("lastName"));
    	}
	    
    	
	    
		String entityString = EdoUtilities.objToJsonString(map);
	    StringEntity entity;
		try {
			entity = new StringEntity(entityString,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			if(callback != null)
				callback.callback(0, -1, null, null);
			return ;
		}
	    
	    Map params = new HashMap();
		params.put("%entity", entity);
	    cb.url(url).type(String.class).uiCallback(true).params(params);
	    cb.memCache(false).fileCache(false).expire(1000);
	    
	    cb.async(AQUtility.getContext());
    }

    /**
     * Posts the access token and device id to the logout endpoint; the reply only reports success
     * or failure, based on the HTTP status.
     */
    public static final void logout(String accessToken, EdoOpHelperCallback callback){
    	String url = EdoEnvironment.getServerUrl() + "/authentication/logout";
        String deviceId = EdoUtilities.getDeviceId();
        EdoAjaxCallback cb = new LogoutCallback(callback);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("accessToken", accessToken);
        map.put("deviceId", deviceId);
    	
        String entityString = EdoUtilities.objToJsonString(map);
        StringEntity entity;
		try {
			entity = new StringEntity(entityString,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			if(callback != null)
				callback.callback(0, -1, null, null);
			return ;
		}
        
    	Map params = new HashMap();
        params.put("%entity", entity);
        // The token is sent both in the EDOUserToken header and in the JSON body.
        cb.header("EDOUserToken", accessToken);
        cb.url(url).type(String.class).uiCallback(true).params(params);
        cb.memCache(false).fileCache(false).expire(1000);
    	cb.async(AQUtility.getContext());
    }
    
    /**
     * Helper method to validate external mail accounts, the fields are as follows:
     * hostName   - the mail server host name
     * email      - the email address of the account.
     * domain     - for exchange accounts the domain name, e.g. corp; for POP accounts the port
     * accountName- an optional argument, the account name to access the mail server.
     */
    public static void validateAccount(String email, String accountName, String passwd,
    		String hostName, String domain, int acctType,EdoOpHelperCallback callback){
        
        // The service path depends on acctType; any value outside 1 to 4 adds no path, and in that
        // case params holds only userName.
        String serviceUrl = EdoEnvironment.getServiceUrl();
        
        if(acctType == AUTH_VALIDATE_EXCHANGE){
            serviceUrl += "/service/exchange";
        }else if(acctType == AUTH_VALIDATE_IMAP || acctType == AUTH_VALIDATE_HOTMAIL){
            serviceUrl += "/service/imap";
        }else if(acctType == AUTH_VALIDATE_POP){
            serviceUrl += "/service/pop";
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Exchange uses email and account name separately and always asks for autoDiscover.
        if(acctType == AUTH_VALIDATE_EXCHANGE){
            params.put("email", email);
            params.put("account",accountName);
            params.put("host",hostName);
            params.put("password",passwd);
            params.put("domain", domain);
            params.put("autoDiscover", true);
        }else if(acctType == AUTH_VALIDATE_IMAP || acctType == AUTH_VALIDATE_HOTMAIL){
            // IMAP and Hotmail send the email address as the account and ask for autoDiscover.
            params.put("account",email);
            params.put("host",hostName);
            params.put("password",passwd);
            params.put("autoDiscover", true);
        }else if(acctType == AUTH_VALIDATE_POP){
        	params.put("email", email);
            params.put("host",hostName);
            params.put("password",passwd);
            // For POP, account is sent only when non-empty, and the domain argument is sent as the
            // port.
            if(!TextUtils.isEmpty(accountName))
                params.put("account",accountName);
            if(!TextUtils.isEmpty(domain))
            	params.put("port", domain);
        }
        // The signed-in user's name is added for every type and is removed again in the reply
        // handler.
        params.put("userName", UserManager.getInstance().getUserName());
        
        // The request is a JSON-RPC 2.0 call to the method auth with a fixed id of 1 and the above
        // map as params.
        Map paramsMap = new HashMap();
        paramsMap.put("id", 1);
        paramsMap.put("jsonrpc", "2.0");
        paramsMap.put("method", "auth");
        paramsMap.put("params", params);
        
        HashMap<String, Object> entityMap = new HashMap<String, Object>();
        StringEntity entity;
		try {
			String entityString = EdoUtilities.objToJsonString(paramsMap);
			entity = new StringEntity(entityString,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			callback.callback(0, -1, null, null);
			return ;
		}
        
        entityMap.put("%entity", entity);
		
        // The same params map becomes the handler's extras, so the caller later gets back its own
        // request fields, updated from the reply.
        ValidateAccountCallback cb = new ValidateAccountCallback(acctType, callback, params);
        cb.url(serviceUrl)
        .type(String.class)
        .params(entityMap)
        .uiCallback(true);
        cb.memCache(false).fileCache(false).expire(1000);
        cb.async(AQUtility.getContext());
    }
    
    /**
     * Turns the JSON-RPC reply of validateAccount into one of ACCOUNT_SUCCESS,
     * AUTH_INVALIDACCOUNT, AUTH_INVALIDHOST, AUTH_ACCOUNTERROR, AUTH_SERVERERROR or -4.
     */
    static class ValidateAccountCallback extends EdoAjaxCallback {
        
        EdoOpHelperCallback callback = null;
        int acctType=0;
        HashMap<String, Object> extras = null;
        
        ValidateAccountCallback(int acctType, EdoOpHelperCallback callback, HashMap<String, Object> extras){
            this.acctType = acctType;
            this.callback = callback;
            this.extras = extras;
        }
        
        @Override
        public void callback(String url, Object json, AjaxStatus status){
        	onValidateResponse(url, (String)json, status);
        }
        
        /**
         * First checks the HTTP status, then the code inside result, and always calls the caller
         * once with request type 0, the code, a message and the extras.
         */
        public void onValidateResponse(String url, String result, AjaxStatus status) {
        	String errMsg = "";
        	int statusCode = status.getCode();
        	int errCode = 0;
        	// Only an HTTP 200 reply is parsed; the service's own result code is read from
        	// result.code in the body.
        	if(statusCode == 200){
        		//populate errCode and errMsg for validation result
        		ObjectMapper mapper = EdoUtilities.jsonMapper();
        		
				int code = 0;
				try {
					JsonNode rootNode = mapper.readTree(result);
					JsonNode jsonNode = rootNode.get("result");
					// For a non-200 code, result.message becomes the error text returned to the
					// caller.
					code = jsonNode.get("code").asInt();
					if(code!=200){
						errMsg = jsonNode.get("message").asText();
					}else{
						// On success, the account and host from the server overwrite the values
						// that were sent, so the caller receives the resolved settings.
						JsonNode jsonNode1 = jsonNode.get("account");
						if(jsonNode1!=null){
							extras.put("account", jsonNode1.asText());
						}
						jsonNode1 = jsonNode.get("host");
						if(jsonNode1!=null){
							extras.put("host", jsonNode1.asText());
						}
					}
				} catch (Exception e) {
					// A parse error clears the message; if it happens before code is read, code
					// stays 0, which maps to AUTH_ACCOUNTERROR 901.
					e.printStackTrace();
					errMsg = "";
				}
				
				// Example: HTTP 200 with result.code 404 gives AUTH_INVALIDHOST 802; 401 gives
				// 801; 200 gives 0; any other value gives 901.
				if(code == 200)
					errCode = ACCOUNT_SUCCESS;
				else if(code == 401)
					errCode = AUTH_INVALIDACCOUNT;
				else if(code == 404)
					errCode = AUTH_INVALIDHOST;
				else
					errCode = AUTH_ACCOUNTERROR;
				
        	}else if(statusCode == AjaxStatus.NETWORK_ERROR || 
        			statusCode == AjaxStatus.AUTH_ERROR ||
        			statusCode == AjaxStatus.TRANSFORM_ERROR){
        		// Network, auth and transform failures from AQuery all map to -4, the same code
        		// login treats as a store-step failure; every other HTTP status maps to
        		// AUTH_SERVERERROR 704.
        		errCode = -4;
        	}else{
        		errCode = AUTH_SERVERERROR;
        	}
        	// The request-only fields userName and autoDiscover are removed before the map goes
        	// back to the caller.
        	extras.remove("userName");
        	extras.remove("autoDiscover");
        	callback.callback(0, errCode, errMsg, extras);
        }
    }

    /**
     * Reports logout results without reading the body; the caller may be null.
     */
    static class LogoutCallback extends EdoAjaxCallback {
        
        EdoOpHelperCallback callback = null;
        String token = null;
        
        @Override
        public void callback(String url, Object json, AjaxStatus status){
        	onLogoutResponse(url, (String)json, status);
        }
        
        public LogoutCallback(EdoOpHelperCallback callback){
            this.callback = callback;
        }

        public void onLogoutResponse(String url, String result, AjaxStatus status) {
            status.getMessage();
        	int errCode = AUTH_SUCCESS;
            int code = status.getCode();
            // Any HTTP status other than 200 becomes AUTH_AUTHERROR, which is 1; a 200 gives 0.
            if(code != 200){
            	errCode = AUTH_AUTHERROR;
            }
            
            if(callback != null)
            	callback.callback(0, errCode, null, null);
        }
    }
    
    /**
     * Handles the createAccount reply; extras is always the map built in create.
     */
    static class CreateAccountCallback extends EdoAjaxCallback {
        
        EdoOpHelperCallback callback = null;
        HashMap<String, Object> extras = null;
        
        @Override
        public void callback(String url, Object json, AjaxStatus status){
        	onCreateResponse(url, (String)json, status);
        }
        
        public CreateAccountCallback(EdoOpHelperCallback callback, int type, HashMap<String, Object> extras){
            this.callback = callback;
            this.extras = extras;
        }

        /**
         * Gets the result code, token, user name and error message from EdoAuthResult.parse and
         * forwards them, tagged with stage create.
         */
        public void onCreateResponse(String url, String result, AjaxStatus status) {
            status.getMessage();
            int code = status.getCode();
            // The decision rests only on ar.code; 0 counts as success and logs the two
            // registration events.
            EdoAuthResult ar = EdoAuthResult.parse(code, result);
            if(ar.code == 0){
            	EdoReporting.logEvent("U_Registered_ED");
            	EdoReporting.logEvent("U_Registered");
            }
            EdoLog.i("Login", "ar.code = " + ar.code);
            
            // An empty error message is not stored, so the caller can test the key's presence.
            if((ar.errorMessage != null) && (ar.errorMessage.length() > 0))
				extras.put("errorMessage", ar.errorMessage);
			if(!TextUtils.isEmpty(ar.userName) && extras!=null)
				extras.put("userName", ar.userName);
			// stage lets a callback shared by create, login and upgrade tell which request
			// finished.
			extras.put("stage", "create");
            // The access token is passed as the result string; the request type is always 0.
            callback.callback(0, ar.code, ar.accessToken, extras);
        }
    }
    
    /**
     * Handles the login reply in the same way as CreateAccountCallback, with stage login and a
     * login success event.
     */
    static class LoginCallback extends EdoAjaxCallback {
        
        EdoOpHelperCallback callback = null;
        String token = null;
        HashMap<String, Object> extras;
        
        @Override
        public void callback(String url, Object json, AjaxStatus status){
        	onLoginResponse(url, (String)json, status);
        }
        
        public LoginCallback(EdoOpHelperCallback callback, HashMap<String, Object> extras){
            this.callback = callback;
            this.extras = extras;
        }

        /**
         * The server's user name, when present, replaces the one sent, so the caller gets the name
         * the server knows.
         */
        public void onLoginResponse(String url, String result, AjaxStatus status) {
            status.getMessage();
            int code = status.getCode();
            
            EdoAuthResult ar = EdoAuthResult.parse(code, result);
            if(ar.code == 0){
            	EdoReporting.logEvent("I_Login_2_Success");
            	
            }
            EdoLog.i("Login", "ar.code = " + ar.code);
            if((ar.errorMessage != null) && (ar.errorMessage.length() > 0))
				extras.put("errorMessage", ar.errorMessage);
			if(!TextUtils.isEmpty(ar.userName) && extras!=null)
				extras.put("userName", ar.userName);
            
            // stage is written last, after any errorMessage and userName.
            extras.put("stage", "login");
            callback.callback(0, ar.code, ar.accessToken, extras);
        }
    }
    
    /**
     * Handles the registerAccount reply sent by upgrade; on success it logs the same event as
     * login.
     */
    static class UpgradeCallback extends EdoAjaxCallback {
        
        EdoOpHelperCallback callback = null;
        int acctType = 0;
        HashMap<String, Object> extras = null;
        
        @Override
        public void callback(String url, Object json, AjaxStatus status){
        	onUpgradeResponse(url, (String)json, status);
        }
        
        public UpgradeCallback(EdoOpHelperCallback callback, int type, HashMap<String, Object> extras){
            this.callback = callback;
            this.acctType = type;
            this.extras = extras;
        }

        /**
         * Parses the reply with EdoAuthResult and hands back its code, its access token and the
         * extras with any error message and user name.
         */
        public void onUpgradeResponse(String url, String result, AjaxStatus status) {
            status.getMessage();
            int code = status.getCode();
            EdoAuthResult ar = EdoAuthResult.parse(code, result);
            if(ar.code == 0)
            	EdoReporting.logEvent("I_Login_2_Success");
            
            EdoLog.i("Login", "ar.code = " + ar.code);
            if((ar.errorMessage != null) && (ar.errorMessage.length() > 0))
				extras.put("errorMessage", ar.errorMessage);
			if(!TextUtils.isEmpty(ar.userName) && extras!=null)
				extras.put("userName", ar.userName);
			
			// Tags the result as upgrade so a shared caller callback can tell it from a create or
			// login reply.
			extras.put("stage", "upgrade");
			
            callback.callback(0, ar.code, ar.accessToken, extras);
        }
    }
}
