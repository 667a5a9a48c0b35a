package com.sytevia.op;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoLog;

import java.io.IOException;

import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.Response;

/**
 * Posts a status with socialauth's provider for an OAuth 1 account (Twitter, LinkedIn), signed
 * with the account's stored token and secret and the provider's consumer keys from
 * EdoEnvironment.getProperties. The outcome goes to the callback with request 0 on the UI
 * thread: 0 posted, -6 no token or the host refused the post, -4 the host could not be reached.
 */
abstract class EdoPostStatus {
	static final String TAG = "EdoPostStatus";

	private final EdoOpHelperCallback callback;
	private final String message;
	private final int accountType;
	private final String providerId;

	EdoPostStatus(EdoOpHelperCallback callback, String message, int accountType, String providerId) {
		this.callback = callback;
		this.message = message;
		this.accountType = accountType;
		this.providerId = providerId;
	}

	public void execute() {
		UserManager userManager = UserManager.getInstance();
		final String token = userManager.getAccessToken(accountType, null);
		final String secret = userManager.getSecretToken(accountType, null);
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
			EdoLog.w(TAG, "No " + providerId + " token");
			notifyResult(-6);
			return;
		}
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					SocialAuthConfig config = new SocialAuthConfig();
					config.load(EdoEnvironment.getProperties(providerId));
					SocialAuthManager manager = new SocialAuthManager();
					manager.setSocialAuthConfig(config);
					AccessGrant grant = new AccessGrant(token, secret);
					grant.setProviderId(providerId);
					Response response = manager.connect(grant).updateStatus(message);
					int status = response.getStatus();
					EdoLog.i(TAG, "Post on " + providerId + ": " + status);
					return (status >= 200 && status < 300) ? 0 : -6;
				} catch (Exception e) {
					EdoLog.w(TAG, "Post on " + providerId + " failed", e);
					// socialauth wraps a failed request in its cause; a refused post has none
					return (e.getCause() instanceof IOException) ? -4 : -6;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				notifyResult(result);
			}
		}.execute();
	}

	private void notifyResult(int result) {
		if (callback != null) {
			callback.callback(0, result, null, null);
		}
	}
}
