/*
 * Holds one per-type task preference: whether it is enabled, its timestamps and a free-form
 * settings map. loadFromObj builds one from stored JSON with defaults for absent fields, while
 * toJsonString writes a smaller JSON form that adds the live active state of the recipe of the
 * same type. The nested classes describe settings shapes, and getDestination pulls a location out
 * of a settings map.
 */
package com.sytevia.account;

import com.sytevia.common.EdoLocationManager;
import com.sytevia.common.Pojo;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class UserPreference  extends Pojo {
	public String	userName;
	public int		doType;
	public boolean	enabled;
	public long		lastUpdateTime;
	public long		locallyModifiedTime;
	public HashMap<String,Object> doSettings;

	public UserPreference(){

	}

	/**
	 * Starts with an empty settings map and the local modification time set to now in seconds;
	 * userName and lastUpdateTime stay at their defaults.
	 */
	public UserPreference(int doType, boolean enabled){
		this.doType = doType;
		this.enabled = enabled;
		this.doSettings = new HashMap<String, Object>();
		this.locallyModifiedTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Absent fields fall back to 0, "", false or an empty map. lastUpdateTime is parsed from text
	 * by stringToDateLong, while locallyModifiedTime is read as a plain number. If doSettings
	 * cannot be converted to a map, the error is printed and an empty map is used.
	 */
	public static UserPreference loadFromObj(JsonNode jsonObject){

		UserPreference pref = new UserPreference();

		ObjectMapper mapper = EdoUtilities.jsonMapper();

		JsonNode n = jsonObject.get("doType");
		pref.doType = (n == null) ? 0 : n.asInt();

		n = jsonObject.get("userName");
		pref.userName = (n == null) ? "" : n.asText();
		n =  jsonObject.get("enabled");
		pref.enabled = (n==null) ? false : n.asBoolean();
		n = jsonObject.get("lastUpdateTime");
		pref.lastUpdateTime = (n == null) ? 0 : EdoUtilities.stringToDateLong(n.asText());
		n = jsonObject.get("locallyModifiedTime");
		pref.locallyModifiedTime = (n == null) ? 0 : n.asLong();
        n = jsonObject.get("doSettings");
        if (n == null)
            pref.doSettings = new HashMap<String, Object>();
        else {
            try {
                pref.doSettings = mapper.convertValue(n, new TypeReference<HashMap<String, Object>>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
                pref.doSettings = new HashMap<String, Object>();
            }
        }
		return pref;
	}

	/**
	 * Emits only doType, enabled, currentState and doSettings; userName and both timestamps are
	 * not written. currentState is false when no recipe matches doType, and doSettings is left out
	 * entirely when null.
	 */
	public String toJsonString(){

		StringBuilder sb = new StringBuilder();

		Recipe doAction = RecipeManager.getInstance().getRecipeByType(doType+"");
		sb.append("{\"doType\":").append(doType);
		sb.append(",\"enabled\":").append(enabled);
		sb.append(",\"currentState\":").append(doAction==null?false:doAction.isActive());

		if(doSettings != null){

			sb.append(",\"doSettings\":");
			sb.append(EdoUtilities.objToJsonString(doSettings));

		}
		sb.append("}");

		return sb.toString();
	}
	public static class DirectionSettings {
		public int regionRadius;
		public String userName;
		public String address;
		public String latitude, longitude;
		public String doType, type;
		public String trackLocation;
		public int enabled;
		public String appVersion;
		public String pushToken;
		public String timeZone;
		public String regionName;
		public String regionId;
		public String lastUpdateTime;
		public LocationSettings location;
	}

	public static class LocationSettings {
		public int regionRadius;
		public String address;
		public String latitude, longitude;
		public String type;
		public String trackLocation;
		public String regionName;
		public String regionId;
	}
	/**
	 * Returns null unless doSettings has a "location" entry that is a HashMap. The address is
	 * cast, so it must be a String or null, while latitude and longitude are converted with
	 * toString only when their keys exist.
	 */
	public static EdoLocationManager.EdoLocation getDestination(HashMap<String,Object> doSettings) {
		if (doSettings != null && doSettings.containsKey("location")) {
			Object data = doSettings.get("location");
			if (data instanceof HashMap) {
				HashMap<String,Object> location = (HashMap<String,Object>)data;
				EdoLocationManager.EdoLocation destination = new EdoLocationManager.EdoLocation();
				destination.address = (String)location.get("address");
				if (location.containsKey("latitude"))
					destination.latitude = location.get("latitude").toString();
				if (location.containsKey("longitude"))
					destination.longitude = location.get("longitude").toString();
				return destination;
			}
		}
		return null;
	}

	public static class EmailSearchSettings {
		public String userName;
		public String doType;
		public int enabled;
		public String appVersion;
		public String pushToken;
		public String timeZone;
		public String lastUpdateTime;

		public String hasPhrase;
		public String hasWords;
		public String from;
		public String subject;
	}
}
