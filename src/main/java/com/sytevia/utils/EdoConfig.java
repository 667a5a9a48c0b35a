/*
 * Holds the app's remote configuration as one static map parsed from JSON, and offers typed
 * getters that fall back to defaults. The first getInstance call builds the singleton. Its
 * constructor fills the map from the cached edoConfigs.json in app storage or, if that file is
 * absent, from the bundled asset through syncEdoConfig. syncEdoConfig replaces the map when newer
 * JSON arrives, persistConfig writes the map back to the cached file, and reset deletes that file.
 * Getters read the map at call time, except getNewRecipeThreshold, which keeps its first nonzero
 * result; static gift-image tables pair remote images with thumbnails and bundled drawables by
 * index.
 */
package com.sytevia.utils;

import android.text.TextUtils;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.R;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class EdoConfig 
{
    public static String TAG = "EdoConfig";
    private static EdoConfig instance = null;
    /**
     * Static, so every caller shares it. It stays null until loadLocalConfig or syncEdoConfig
     * assigns it, and the getters treat null as "use the default".
     */
    private static HashMap<String,Object> config = null;
    
    /**
     * Parallel to GIFT_IMAGES_REMOTE by index: entry i is the bundled drawable for remote image i,
     * so both arrays must keep the same order and length.
     */
    static final int[] giftImageResIds = new int[] {
        R.drawable.fb_gift_cake,
        R.drawable.fb_gift_bannertext,
        R.drawable.fb_gift_dog,
        R.drawable.fb_gift_present};
    
    /**
     * Holds the thumbnail for the GIFT_IMAGES_REMOTE entry at the same index, so the two arrays
     * must stay aligned.
     */
    public static final String[] GIFT_IMAGES_REMOTE_THUMB = new String[] {
        "http://www.giftimages.example/images/birthday/cake_thumb.png",
        "http://www.giftimages.example/images/birthday/bannertext_thumb.png",
        "http://www.giftimages.example/images/birthday/dog_thumb.png",
        "http://www.giftimages.example/images/birthday/present_thumb.png"};
    
    public static final String[] GIFT_IMAGES_REMOTE = new String[] {
        "http://www.giftimages.example/images/birthday/cake.png",
        "http://www.giftimages.example/images/birthday/bannertext.png",
        "http://www.giftimages.example/images/birthday/dog.png",
        "http://www.giftimages.example/images/birthday/present.png"};
    
    /**
     * Cache for getNewRecipeThreshold, where 0 means not yet computed.
     */
    private long cachedNewRecipeThreshold = 0;
    
    /**
     * Private, so instances come only from getInstance; loading here ensures the map is filled
     * before the first getter on the singleton runs.
     */
    private EdoConfig() 
    {
        loadLocalConfig();
    }
    
    /**
     * Creates the one instance lazily; synchronized so two threads calling first at once cannot
     * both run the constructor and load the file twice.
     */
    public synchronized static EdoConfig getInstance()
    {
        if (instance == null)
        {
            instance = new EdoConfig();
        }
        
        return instance;
    }
    
    /**
     * Replaces the whole map only when the string is longer than 10 characters, parses as a JSON
     * object and contains defaultExecutionUrl. Otherwise the current map is kept and false is
     * returned. Nothing is written to disk here; persistConfig does that.
     */
    public boolean syncEdoConfig(String edoConfigsJsonStr)
    {
        boolean succ = false;
        if (edoConfigsJsonStr != null && 
            edoConfigsJsonStr.length() > 10) {
            try
            {
                HashMap<String, Object> configObj = (HashMap<String, Object>) EdoUtilities.jsonMapper().readValue(edoConfigsJsonStr, new TypeReference<HashMap<String, Object>>() {});
                if (configObj.containsKey("defaultExecutionUrl")) {
                    config = configObj;
                    succ = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return succ;
    }
    
    public String minClientVersion() {
        String minClientVersion = getConfigString("minimumClientVersion");
        return minClientVersion;
    }
    
    public Object getConfigObj(String field) {
        Object o = null;
        if (config != null) {
            try {
                o = config.get(field);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return o;
    }
    
    /**
     * A value that is not a String makes the cast throw; that is caught, and null is returned just
     * as for a missing key.
     */
    public String getConfigString(String field) {
        String s = null;
        if (config != null) {
            try {
                s = (String) config.get(field);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return s;
    }
    
    /**
     * Turns a duration in months (default 24) into text: 30 gives "2 years 6 months", 13 gives "1
     * year 1 month" and 24 gives "2 years". The text stays "days" when no config is loaded or
     * parsing throws.
     */
    public String flashbackContactsDurationDisplayString() {
        String displayString = "days";
        if (config != null)
        {
            try {
                int duration = 24;
                // Concatenation turns a missing key into "null", which is not digits-only, so the
                // 24 default stays.
                String durationString = config.get("flashbackContactsDuration") + "";
                if (TextUtils.isDigitsOnly(durationString))
                {
                    duration = Integer.parseInt(durationString);
                }
                
                int year = duration / 12;
                int month = duration % 12;
                // Adds the plural s only for counts above 1, so a count of 1 reads "1 year".
                String yearUnit = String.format("year%s", (year > 1) ? "s" : "");
                String monthUnit = String.format("month%s", (month > 1) ? "s" : "");
                
                // Leaves out a zero part: 6 gives "6 months" and 36 gives "3 years".
                if(year == 0) {
                    displayString = String.format("%d %s", month, monthUnit);
                } else if(month == 0) {
                    displayString = String.format("%d %s", year, yearUnit);
                } else {
                    displayString = String.format("%d %s %d %s", year, yearUnit, month, monthUnit);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return displayString;
    }
    
    /**
     * Any non-null value is turned into its string as it stands, so a numeric 49.99 in the JSON
     * becomes "49.99" with no currency sign.
     */
    public String flashbackContactsPrice() {
        String price = "$59.99";
        if (config != null) {
            Object o = config.get("flashbackContactsPrice");
            if (o != null) {
                price = "" + o;
            }
        }
        
        return price;
    }
    
    /**
     * Reads the same key as the display string; a value that fails to parse is ignored silently
     * and 24 is returned.
     */
    public int flashbackContactsDuration() {
        int duration = 24;
        if (config != null && config.containsKey("flashbackContactsDuration")) {
            try {
                duration = Integer.parseInt(config.get("flashbackContactsDuration") + "");
            } catch (Exception e) {
            }
        }
        
        return duration;
    }
    
    /**
     * Walks roleMap, EDO_PREMIUM, permissions and then the given key, and reads that entry's
     * enabled value. Only the strings "true" and "false" decide the result. A missing or non-map
     * step, any other value type, or an exception (including when no config is loaded) falls
     * through to true.
     */
    public boolean premiumFeatureEnable(String key) {
        try {
            Object roleMap_obj = config.get("roleMap");
            if (roleMap_obj instanceof Map) {
                Map<String, Object> roleMap = (Map)roleMap_obj;
                
                Object EDO_PREMIUM_obj = roleMap.get("EDO_PREMIUM");
                if (EDO_PREMIUM_obj instanceof Map) {
                    Map<String, Object> EDO_PREMIUM = (Map)EDO_PREMIUM_obj;
                    
                    Object permissions_obj = EDO_PREMIUM.get("permissions");
                    if (permissions_obj instanceof Map) {
                        Map<String, Object> permissions = (Map)permissions_obj;
                        
                        Object feature_obj = permissions.get(key);
                        if (feature_obj instanceof Map) {
                            Map<String, Object> feature = (Map)feature_obj;
                            Object enable = feature.get("enabled");
                            if ("true".equals(enable)) {
                                return true;
                            }
                            
                            if ("false".equals(enable)) {
                                return false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return true;
    }
    
    // responsible to fill edoconfig on app start
    private boolean loadLocalConfig() 
    {
        boolean succ = false;
        File edoConfigsFile = AQUtility.getContext().getFileStreamPath("edoConfigs.json");
        // A cached file from an earlier persistConfig takes precedence over the bundled asset.
        if (edoConfigsFile.exists())
        {
            try
            {
                byte[] edoConfigsByte = AQUtility.toBytes(new FileInputStream(edoConfigsFile));
                String edoConfigsJsonStr = new String(edoConfigsByte, "utf-8");
                
                // Unlike syncEdoConfig, this accepts any JSON object without checking for
                // defaultExecutionUrl.
                config = (HashMap<String, Object>) EdoUtilities.jsonMapper().readValue(edoConfigsJsonStr, new TypeReference<HashMap<String, Object>>() {});
                succ = true;
                Log.d(TAG, "Loaded " + config.size() + " configs");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An unreadable or invalid cache leaves an empty map, so the getters return their
                // defaults for this run. Once the file is deleted, the next load takes the
                // bundled-asset path.
                config = new HashMap<String, Object>();
                
                // reset the lastGetConfActivity key and delete the cache file
                EdoUtilities.removePref("lastGetConfActivity-102");
                edoConfigsFile.delete();
            }
        } 
        else 
        {
            if (!(loadEdoConfigBuiltin()))
            {
                config = new HashMap<String, Object>();
            }
            // This path reports success even when the asset cannot be applied, in which case the
            // map is left empty.
            succ = true;
        }
        
        return succ;
    }
    
    /**
     * Reads data/edoConfigs.json from the APK assets and applies it through syncEdoConfig, so the
     * asset must contain defaultExecutionUrl to be accepted. Only on success does it store a fixed
     * value under lastGetConfActivity-102.
     */
    public boolean loadEdoConfigBuiltin()
    {
        boolean succ = false;
        try
        {
            byte[] edoConfigsNative = AQUtility.toBytes(AQUtility.getContext().getResources().getAssets().open("data/edoConfigs.json"));
            String edoConfigsJsonStr = new String(edoConfigsNative, "utf-8");
            succ = syncEdoConfig(edoConfigsJsonStr);
            if (succ)
            {
                EdoUtilities.setPref("lastGetConfActivity-102", "1405051200");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return succ;
    }
    
    /**
     * Writes the current map to the same edoConfigs.json that loadLocalConfig reads. It returns
     * false when no map is loaded or the write throws.
     */
    public boolean persistConfig() 
    {
        boolean succ = false;
        if (config != null) 
        {
            File edoConfigsFile = AQUtility.getContext().getFileStreamPath("edoConfigs.json");
            try
            {
                EdoUtilities.jsonMapper().writeValue(edoConfigsFile, config);
                succ = true;
                Log.d(TAG, "Saved edoconfig to file");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return succ;
    }
    
    /**
     * Returns null when no map is loaded.
     */
    public String toJsonString()
    {
    	String jsonString = null;
        if (config != null) 
        {
        	jsonString = EdoUtilities.objToJsonString(config);
        }
        
        return jsonString;
    }
    
    /**
     * Deletes only the cached file and leaves the in-memory map unchanged, so the effect appears
     * only when the config is next loaded from storage.
     */
    public boolean reset() 
    {
        File edoConfigsFile = AQUtility.getContext().getFileStreamPath("edoConfigs.json");
        return edoConfigsFile.delete();
    }

    /**
     * Converts the configured day count to seconds: the default of 35 days is 3,024,000, and a
     * value of "10" gives 864,000. The first nonzero result is cached, so later syncs do not
     * change it. A configured 0 is recomputed on every call.
     */
    public long getNewRecipeThreshold() {
    	if (cachedNewRecipeThreshold != 0) {
    		return cachedNewRecipeThreshold;
    	}
    	
        long threshold = 35 * 24 * 3600L;
        if (config != null)
        {
            Object thresholdObj = getConfigObj("newRecipeThreshold");
            if (thresholdObj != null) 
            {
                try
                {
                    // Parses the toString text, so both JSON numbers and numeric strings work; a
                    // non-integer keeps the default.
                    threshold = Integer.parseInt(thresholdObj.toString()) * 24L * 3600L;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        cachedNewRecipeThreshold = threshold;
        return threshold;
    }
    
    /**
     * Case-insensitive match on a string value. Missing or non-string values give false, because
     * getConfigString returns null for them.
     */
    public boolean animateTransition() {
        String animateTransition = getConfigString("androidAnimateTransition");
        boolean succ = "true".equalsIgnoreCase(animateTransition);
        return succ;
    }
    
    /**
     * Defaults to true. Any non-null value counts as true only if its text is "true", ignoring
     * case.
     */
    public boolean serverCalDetection() {
        boolean succ = true;
        if (config != null)
        {
            Object serverCalDetectionObj = getConfigObj("serverCalDetection");
            if (serverCalDetectionObj != null) 
            {
                succ = "true".equalsIgnoreCase(serverCalDetectionObj.toString());
            }
        }
        return succ;
    }
    
    /**
     * Defaults to 48 when the key is unset or its value is not an integer.
     */
    public int calLookAheadInterval() {
        int calLookAheadInterval = 48;
        if (config != null)
        {
            Object calLookAheadIntervalObj = getConfigObj("calLookAheadInterval");
            if (calLookAheadIntervalObj != null) 
            {
                try
                {
                    calLookAheadInterval = Integer.parseInt(calLookAheadIntervalObj.toString()); 
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return calLookAheadInterval;
    }
    
    /**
     * Defaults to 3, with the same parsing as calLookAheadInterval.
     */
    public int calDefaultAlertInterval() {
        int alertInterval = 3;
        if (config != null)
        {
            Object intervalObj = getConfigObj("calDefaultAlertInterval");
            if (intervalObj != null) 
            {
                try
                {
                    alertInterval = Integer.parseInt(intervalObj.toString()); 
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return alertInterval;
    }
    
    /**
     * parseBoolean does not throw: any text other than "true" (ignoring case) yields false, while
     * a missing key keeps the default true.
     */
    public boolean allowContactsUpload() {
        boolean allow = true;
        if (config != null)
        {
            Object allowObj = getConfigObj("allowContactsUpload");
            if (allowObj != null) 
            {
                try
                {
                    allow = Boolean.parseBoolean(allowObj.toString()); 
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return allow;
    }
    
    /**
     * Builds a new map on each call, with full-size remote addresses as keys and their thumbnails
     * as values.
     */
    public static HashMap<String,String> getBirthdayCustomImagesThumb() {
        HashMap<String,String> images = new HashMap<String, String>();
        for (int idx=0; idx < GIFT_IMAGES_REMOTE.length; idx++) {
            images.put(GIFT_IMAGES_REMOTE[idx], GIFT_IMAGES_REMOTE_THUMB[idx]);
        }
        return images;
    }
    
    /**
     * Maps each remote image to the bundled drawable at the same index, so a caller can show the
     * local copy instead of downloading it.
     */
    public static HashMap<String,Integer> getBirthdayCustomImagesCache() {
        HashMap<String,Integer> images = new HashMap<String, Integer>();
        for (int idx=0; idx < giftImageResIds.length; idx++) {
            images.put(GIFT_IMAGES_REMOTE[idx], giftImageResIds[idx]);
        }
        return images;
    }
    
    /**
     * Returns 0 both for a missing key and for a value that does not parse as a long, so callers
     * cannot tell a stored 0 from an absent one.
     */
    public long getConfigLong(String field) {
        long longValue = 0L;
        if (config != null)
        {
            Object configObj = getConfigObj(field);
            if (configObj != null) 
            {
                try
                {
                    longValue = Long.parseLong(configObj.toString()); 
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return longValue;
    }

    /**
     * Reads the promo flag with parseBoolean; the result defaults to false when no config is
     * loaded or the key is absent.
     */
    public boolean isEvernotePromo() {
        boolean isPromo = false;
        if (config != null)
        {
            Object isPromoObj = getConfigObj("EvernotePromo2014");
            if (isPromoObj != null) 
            {
                try
                {
                    isPromo = Boolean.parseBoolean(isPromoObj.toString()); 
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return isPromo;
    }
    
}
