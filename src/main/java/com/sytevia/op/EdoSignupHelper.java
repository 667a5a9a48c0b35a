package com.sytevia.op;

import android.text.TextUtils;

import com.sytevia.account.UserManager;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;

/**
 * Signs up with a device id (0), Facebook (2) or Google (21) account: creates the server account,
 * or registers the current temporary account under it, and when that account already exists logs
 * in to it. The callback gets what EdoUserAuthHelper reports: request 0, the result code, the
 * server access token and the extras (userName, loginType, stage, errorMessage); after a login
 * the caller's extras are kept under them. The caller hands the user to the data service.
 */
public class EdoSignupHelper {
	static final String TAG = "Login";

	private final int acctType;

	/**
	 * @param acctType EdoUserAuthHelper.ACCT_TYPE_DEVICEID, ACCT_TYPE_FACEBOOK or ACCT_TYPE_GOOGLE
	 */
	public EdoSignupHelper(int acctType) {
		this.acctType = acctType;
	}

	/**
	 * @param userName the device id or the provider's account id
	 * @param token    the password (device) or the provider's access token
	 * @param extras   sent along (permissions, refreshToken, noEmail, names, email); may be null
	 * @param async    for the login: store the local data first
	 */
	public void signUp(final String userName, final String token, final HashMap<String, Object> extras,
			final EdoOpHelperCallback callback, final boolean async) {
		final EdoOpHelperCallback loginCallback = new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int status, String accessToken, HashMap<String, Object> result) {
				HashMap<String, Object> merged = new HashMap<String, Object>();
				if (extras != null)
					merged.putAll(extras);
				if (result != null)
					merged.putAll(result);
				callback.callback(request, status, accessToken, merged);
			}
		};
		EdoOpHelperCallback createCallback = new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int status, String accessToken, HashMap<String, Object> result) {
				EdoLog.d(TAG, "signUp type=" + acctType + " result=" + status);
				if (status == EdoUserAuthHelper.AUTH_USERNAME_UNAVAILABLE) {
					EdoUserAuthHelper.login(userName, token, loginCallback, acctType, extras, async);
				} else {
					callback.callback(request, status, accessToken, result);
				}
			}
		};
		UserManager userManager = UserManager.getInstance();
		if (acctType != EdoUserAuthHelper.ACCT_TYPE_DEVICEID && userManager.isLogined()
				&& userManager.isTemporaryAccount() && !TextUtils.isEmpty(userManager.getEdoAccessToken())) {
			EdoUserAuthHelper.upgrade(userName, token, userManager.getEdoAccessToken(), extras,
					createCallback, acctType);
		} else {
			EdoUserAuthHelper.create(userName, token, extras, createCallback, acctType);
		}
	}
}
