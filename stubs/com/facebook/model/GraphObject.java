// Stand-in for the Facebook Android SDK 3 GraphObject: a Graph API result.
package com.facebook.model;

import java.util.Map;

import org.json.JSONObject;

public interface GraphObject {

    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();
}
