// Stand-in for the Dropbox Android SDK 1.x AuthActivity: no Dropbox app is ever there to sign in with.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;

public class AuthActivity extends Activity {

    public static boolean hasDropboxApp(Context context) {
        return false;
    }
}
