package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Asks the server to e-mail the user's stored contacts list to an address: one JSON-RPC
 * "emailContactsList" call {accessToken, email} to the scheduleAction endpoint, like its sibling
 * EdoUnscheduleActions. The callback gets request 0 and 0 when the result code is 0 or 2xx, -4 on
 * a network error, else -1 with the server's message.
 */
public final class EdoScheduleActions {
	public final String TAG = "EdoScheduleActions";

	public EdoScheduleActions() {
	}

	public void execute(String email, final EdoOpHelperCallback callback) {
		String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";

		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("accessToken", UserManager.getInstance().getEdoAccessToken());
		body.put("email", email);

		HashMap<String, Object> post = new HashMap<String, Object>();
		post.put("id", 1);
		post.put("jsonrpc", "2.0");
		post.put("method", "emailContactsList");
		post.put("params", body);

		StringEntity entity;
		try {
			entity = new StringEntity(EdoUtilities.objToJsonString(post), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null)
				callback.callback(0, -1, null, null);
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("%entity", entity);

		EdoAjaxCallback ajaxCallback = new EdoAjaxCallback() {
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				int statusCode = status.getCode();
				EdoLog.d(TAG, "emailContactsList Callback: " + statusCode + " " + status.getMessage());
				int result = -1;
				String message = null;
				if (statusCode == 200 && object != null) {
					try {
						JSONObject reply = new JSONObject((String) object);
						JSONObject error = reply.optJSONObject("error");
						JSONObject res = reply.optJSONObject("result");
						if (error != null) {
							message = error.optString("message");
						} else if (res != null) {
							int code = res.optInt("code");
							if (code == 0 || (code >= 200 && code <= 299))
								result = 0;
							else
								message = res.optString("message");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (statusCode == -101 || statusCode == -102 || statusCode == -103) {
					result = -4;
				}
				if (callback != null)
					callback.callback(0, result, message, null);
			}
		};
		ajaxCallback.url(url).type(String.class).uiCallback(true).params(params);
		ajaxCallback.async(AQUtility.getContext());
	}
}
