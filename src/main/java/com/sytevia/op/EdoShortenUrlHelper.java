package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Builds the user's invite link (the web app's invite page with the user as referrer) and
 * shortens it with the Google URL shortener. The callback gets the request code and 0 with the
 * short link, -4 when no short link came back, or -1 when the shortener could not be reached.
 */
public class EdoShortenUrlHelper {
	static final String TAG = "EdoShortenUrlHelper";
	static final String SHORTENER_URL = "https://www.googleapis.com/urlshortener/v1/url?key=";

	private final int requestCode;
	private final EdoOpHelperCallback callback;

	public EdoShortenUrlHelper(int requestCode, EdoOpHelperCallback callback) {
		this.requestCode = requestCode;
		this.callback = callback;
	}

	public void execute(String userName) {
		StringEntity entity;
		try {
			String longUrl = EdoEnvironment.getWebAppUrl() + "/invite?referrer=" + URLEncoder.encode(userName, "UTF-8");
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("longUrl", longUrl);
			entity = new StringEntity(EdoUtilities.objToJsonString(body), "UTF-8");
			entity.setContentType("application/json");
		} catch (Exception e) {
			// no user name
			EdoLog.w(TAG, "No invite url", e);
			notifyResult(-4, null);
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("%entity", entity);

		EdoAjaxCallback ajax = new EdoAjaxCallback() {
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				int code = status.getCode();
				EdoLog.i(TAG, "Shorten url: " + code);
				if (code == AjaxStatus.NETWORK_ERROR || code == AjaxStatus.AUTH_ERROR
						|| code == AjaxStatus.TRANSFORM_ERROR) {
					notifyResult(-1, null);
					return;
				}
				String shortUrl = null;
				if (code == 200 && object != null) {
					try {
						JsonNode id = EdoUtilities.jsonMapper().readTree((String) object).get("id");
						if (id != null) {
							shortUrl = id.asText();
						}
					} catch (Exception e) {
						EdoLog.w(TAG, "Bad shortener reply", e);
					}
				}
				if (TextUtils.isEmpty(shortUrl)) {
					notifyResult(-4, null);
				} else {
					notifyResult(0, shortUrl);
				}
			}
		};
		ajax.url(SHORTENER_URL + EdoEnvironment.getGoogleApiKey()).type(String.class).uiCallback(true).params(params);
		ajax.memCache(false).fileCache(false);
		ajax.async(AQUtility.getContext());
	}

	private void notifyResult(int result, String shortUrl) {
		if (callback != null) {
			callback.callback(requestCode, result, shortUrl, null);
		}
	}
}
