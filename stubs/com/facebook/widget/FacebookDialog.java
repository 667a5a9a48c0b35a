// Stand-in for the Facebook Android SDK 3 FacebookDialog: only its Callback and PendingCall types.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }
}
