package com.sytevia.common;

import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sytevia.utils.EdoUtilities;

import java.util.Map;

/**
 * The app's AQuery request callback. Untyped, so one class serves String, JSONObject and other
 * result types: subclasses override callback(String, Object, AjaxStatus), or, for String results,
 * callback(String, String, AjaxStatus), which gets String (and failed, null) results. The builder
 * methods return this class so that calls can be chained.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EdoAjaxCallback extends AjaxCallback {

	/**
	 * Every request of a logged-in user carries the user's token in the EDOUserToken header, the
	 * header the server reads the user from.
	 */
	public EdoAjaxCallback() {
		String token = EdoUtilities.getPref("syteviaAccessToken");
		if (!TextUtils.isEmpty(token)) {
			header("EDOUserToken", token);
		}
	}

	@Override
	public void callback(String url, Object result, AjaxStatus status) {
		if (result == null || result instanceof String) {
			callback(url, (String) result, status);
		} else {
			super.callback(url, result, status);
		}
	}

	/**
	 * String (or null) result of the request; does nothing unless overridden.
	 */
	public void callback(String url, String result, AjaxStatus status) {
	}

	@Override
	public EdoAjaxCallback url(String url) {
		return (EdoAjaxCallback) super.url(url);
	}

	@Override
	public EdoAjaxCallback type(Class type) {
		return (EdoAjaxCallback) super.type(type);
	}

	@Override
	public EdoAjaxCallback method(int method) {
		return (EdoAjaxCallback) super.method(method);
	}

	@Override
	public EdoAjaxCallback timeout(int timeout) {
		return (EdoAjaxCallback) super.timeout(timeout);
	}

	@Override
	public EdoAjaxCallback fileCache(boolean cache) {
		return (EdoAjaxCallback) super.fileCache(cache);
	}

	@Override
	public EdoAjaxCallback memCache(boolean cache) {
		return (EdoAjaxCallback) super.memCache(cache);
	}

	@Override
	public EdoAjaxCallback uiCallback(boolean uiCallback) {
		return (EdoAjaxCallback) super.uiCallback(uiCallback);
	}

	@Override
	public EdoAjaxCallback expire(long expire) {
		return (EdoAjaxCallback) super.expire(expire);
	}

	@Override
	public EdoAjaxCallback header(String name, String value) {
		return (EdoAjaxCallback) super.header(name, value);
	}

	@Override
	public EdoAjaxCallback param(String name, Object value) {
		return (EdoAjaxCallback) super.param(name, value);
	}

	@Override
	public EdoAjaxCallback params(Map params) {
		return (EdoAjaxCallback) super.params(params);
	}
}
