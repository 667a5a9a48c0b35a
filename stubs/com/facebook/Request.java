// Stand-in for the Facebook Android SDK 3 Request (Graph API service, not rebuilt): every request ends with an error.
package com.facebook;

import android.os.Bundle;

import com.sytevia.utils.EdoLog;

public class Request {
    private static final String TAG = "FacebookRequest";

    private final String graphPath;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
    }

    public Response executeAndWait() {
        EdoLog.d(TAG, "No Graph API service for " + graphPath);
        return new Response(new FacebookRequestError("No Graph API service"));
    }
}
