package com.sytevia.webengine40;

import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.sytevia.utils.EdoLog;

/**
 * Chrome client of the card pages: their console goes to the log, and their location requests are
 * allowed (the pages show the current location). The pages are files; a page from elsewhere is refused.
 */
public class EdoWebChromeClient extends WebChromeClient {

	static final String TAG = "EdoWebChromeClient";

	public EdoWebChromeClient(EdoWebView webView) {
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		EdoLog.d(TAG, "%s (%s:%d)", message.message(), message.sourceId(), message.lineNumber());
		return true;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		callback.invoke(origin, origin != null && origin.startsWith("file:"), false);
	}
}
