package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

/**
 * Posts a status message on the user's Facebook feed (Graph POST me/feed) with the stored
 * Facebook token. The outcome goes to the callback with request 0: 0 posted, -6 no token or the
 * token/permission was refused (publish_actions is then dropped from the stored grants), -4
 * network error, -1 other; the message of a failure comes as the result string.
 */
public class EdoPostOnFacebook {
	static final String TAG = "EdoPostOnFacebook";
	static final String FEED_URL = "https://graph.facebook.com/v2.2/me/feed";

	private final EdoOpHelperCallback callback;
	private final String message;

	public EdoPostOnFacebook(EdoOpHelperCallback callback, String message) {
		this.callback = callback;
		this.message = message;
	}

	public void execute() {
		String accessToken = UserManager.getInstance().getFbAccessToken();
		if (TextUtils.isEmpty(accessToken)) {
			EdoLog.w(TAG, "No Facebook token");
			notifyResult(-6, null);
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("access_token", accessToken);
		params.put("message", message);

		EdoAjaxCallback ajax = new EdoAjaxCallback() {
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				EdoFacebookOpResult result = new EdoFacebookOpResult(url, (String) object, status);
				EdoLog.i(TAG, "Post on Facebook: " + status.getCode() + " result=" + result.result);
				if (result.result == -6) {
					UserManager.getInstance().removeFbPermissions("publish_actions");
				}
				notifyResult(result.result, result.errorMessage);
			}
		};
		// form-encoded POST
		ajax.url(FEED_URL).type(String.class).uiCallback(true).params(params);
		ajax.async(AQUtility.getContext());
	}

	private void notifyResult(int result, String errorMessage) {
		if (callback != null) {
			callback.callback(0, result, errorMessage, null);
		}
	}
}
