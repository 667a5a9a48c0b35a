package com.sytevia.webengine40;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

/** Test support for the card screens: a user signed up and logged in as the app does, and the JavaScript sent to a page. */
public final class EdoWebTestSupport {

	private EdoWebTestSupport() {
	}

	/** Creates an e-mail account on the server and logs it in the way the login screen does. */
	public static IEdoDataService loginNewUser(String email) {
		final IEdoDataService service = EdoTestHelper.dataService();
		EdoTestHelper.logIn("the new account", false,
				c -> EdoUserAuthHelper.create(email, "secret123", null, c, EdoUserAuthHelper.ACCT_TYPE_EMAIL));
		EdoTestHelper.waitFor("the login", EdoUtilities::isLogined);
		return service;
	}

	/**
	 * Everything sent to the page so far. Robolectric never finishes loading a page, so the web view
	 * keeps each statement in its cache in the order it was sent.
	 */
	public static String sentJavascript(EdoWebView webView) {
		return webView.cachedJavascript == null ? "" : String.join("\n", webView.cachedJavascript);
	}
}
