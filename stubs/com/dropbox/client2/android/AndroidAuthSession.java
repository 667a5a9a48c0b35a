// Stand-in for the Dropbox Android SDK 1.x AndroidAuthSession (sign-in service, not rebuilt): authentication starts
// nothing and never succeeds, so there is no access token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;
import com.sytevia.utils.EdoLog;

public class AndroidAuthSession implements Session {
    private static final String TAG = "AndroidAuthSession";

    public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType) {
    }

    public void startAuthentication(Context context) {
        EdoLog.d(TAG, "No Dropbox sign-in service");
    }

    public boolean authenticationSuccessful() {
        return false;
    }

    public String finishAuthentication() throws IllegalStateException {
        throw new IllegalStateException("Dropbox authentication did not succeed");
    }

    public TokenPair getAccessTokenPair() {
        return null;
    }
}
