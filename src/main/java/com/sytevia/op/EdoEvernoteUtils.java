package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EdoEvernoteUtils
{
	private final String tag = "EdoEvernoteUtils";
	private String accountId;
	private String accessToken;
	private String packageName;
	public EdoEvernoteUtils(String theAccountId, String theAccessToken)
	{
		this.accountId = theAccountId;
		this.accessToken = theAccessToken;
	}
	

	public EdoEvernoteUtils(String theAccountId, String theAccessToken, String packageName)
	{
		this.accountId = theAccountId;
		this.accessToken = theAccessToken;
		this.packageName = packageName;
	}

	private EdoOpHelperCallback checkCallback = null;
	public void checkAccount(EdoOpHelperCallback callBack)
	{
		checkCallback = callBack;
		String serviceUrl = EdoEnvironment.getServiceUrl() + "/service/evernote";
		HashMap<String, Object> rpcParam = new HashMap<String, Object>();
		if(TextUtils.isEmpty(accountId)){
			accountId = "1";
		}
		rpcParam.put("id", accountId);
		rpcParam.put("jsonrpc", "2.0");
		rpcParam.put("method", "isPremiumUser");
		
		Map<String, Object> evernoteCredentials = new HashMap<String, Object>();
		evernoteCredentials.put("accessToken", accessToken);
		
		HashMap<String, Object> subParam = new HashMap<String, Object>();
		subParam.put("accessToken", UserManager.getInstance().getEdoAccessToken());
		subParam.put("userName", UserManager.getInstance().getUserName());
		subParam.put("evernoteCredentials", evernoteCredentials);
		rpcParam.put("params", subParam);
		

		try {
			String jsonRpcContent = EdoUtilities.objToJsonString(rpcParam);
			String hashKey = null;
			hashKey = EdoUtilities.Md5(jsonRpcContent + EdoEnvironment.getEdoSecurityKey());
			checkAjaxCallback.header("EdoRequestToken", hashKey);

			StringEntity entity = new StringEntity(jsonRpcContent, "UTF-8");

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("%entity", entity);
			((AjaxCallback) ((AjaxCallback) ((AjaxCallback) checkAjaxCallback.url(serviceUrl)).type(String.class))
					.params(params)).uiCallback(true);

			checkAjaxCallback.async(AQUtility.getContext());

		} catch (Exception e) {
			e.printStackTrace();
			checkCallback.callback(0, -1, null, null);
			return;
		}

	}

	
	EdoAjaxCallback checkAjaxCallback = new EdoAjaxCallback(){
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String) json, status);
		}
		
		public void handleResponse(String url, String json, AjaxStatus status)
		{
			//MainThread
			
			int errorCode = -1;
			String message = "";
			int statusCode = status.getCode();
			if (statusCode == 200) {
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject jsonQuery = new JSONObject(json);
						if (jsonQuery.has("result")) {
							JSONObject resultObj = jsonQuery.optJSONObject("result");
							message = resultObj.optString("message");
							errorCode = 0;
						} else {
						    if (jsonQuery.has("error")) {
							    JSONObject errorObj = jsonQuery.optJSONObject("error");
							    message = errorObj.optString("message");
						    }
						}
					} catch (Exception e) {
					}
				}
			}
			else if (statusCode == AjaxStatus.NETWORK_ERROR ||
					statusCode == AjaxStatus.TRANSFORM_ERROR ||
					statusCode == AjaxStatus.AUTH_ERROR)
			{
				errorCode = -4;
			}
			//notify
			checkCallback.callback(0, errorCode, message, null);
		}
	};
	
	private EdoOpHelperCallback upgradeCallback = null;
	public void upgradeUser(EdoOpHelperCallback callBack)
	{
		upgradeCallback = callBack;
		String url = EdoEnvironment.getServerUrl()
				+ "/persistence/upgradeUser";
		StringEntity stringEntity = null;
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userName", UserManager.getInstance().getEdoAccessToken());
		params.put("receiptId", accessToken);
		params.put("storeId", "4");
		params.put("productId", "EDOPremiumAnnual");
		params.put("packageName", packageName);
		try {
			String jsonRpcContent = EdoUtilities.objToJsonString(params);
			stringEntity = new StringEntity(jsonRpcContent, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			checkCallback.callback(0, -1, null, null);
			return;
		}
		
		HashMap<String, Object> entity = new HashMap<String, Object>();
		entity.put("%entity", stringEntity);
		((AjaxCallback) ((AjaxCallback) ((AjaxCallback) upgradeAjaxCallback.url(url)).type(String.class)).uiCallback(true))
				.params(entity);
		((AjaxCallback) ((AjaxCallback) upgradeAjaxCallback.memCache(false))
				.fileCache(false))
				.expire(1000);
		upgradeAjaxCallback.async(AQUtility.getContext());
	}
	
	EdoAjaxCallback upgradeAjaxCallback = new EdoAjaxCallback(){
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String) json, status);
		}
		
		public void handleResponse(String url, String json, AjaxStatus status)
		{
			//MainThread
			int statusCode = status.getCode();
			String statusMessage = status.getMessage();
			if (statusCode == 200) {
				upgradeCallback.callback(0, 0, null, null);
			}else{
				upgradeCallback.callback(0, -1, null, null);
			}
		}
	};
}
