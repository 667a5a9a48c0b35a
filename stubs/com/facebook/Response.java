// Stand-in for the Facebook Android SDK 3 Response: the outcome of a Request, an error or the Graph API's JSON.
package com.facebook;

import com.facebook.model.GraphObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Response {

    private final FacebookRequestError error;
    private final JSONObject json;

    Response(FacebookRequestError error) {
        this.error = error;
        this.json = null;
    }

    Response(JSONObject json) {
        this.error = null;
        this.json = json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        if (json == null)
            return null;
        return new GraphObject() {
            public Map<String, Object> asMap() {
                Map<String, Object> map = new HashMap<String, Object>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.opt(key));
                }
                return map;
            }

            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : "json: " + json) + "}";
    }
}
