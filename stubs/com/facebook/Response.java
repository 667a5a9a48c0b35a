// Stand-in for the Facebook Android SDK 3 Response: the outcome of a Request (here always an error).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        return null;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + "}";
    }
}
