/*
 * Loads a second, app-level configuration map from a config.json and exposes a few integer-list
 * settings from it. loadAppConfig must run first. It prefers html/config.json in the HTML folder
 * unless assets are forced or the folder or file is missing, and otherwise reads the copy bundled
 * in the APK assets. A read or parse failure leaves the map as it was, and a null map is replaced
 * by an empty one.
 */
package com.sytevia.utils;

import android.content.Context;

import com.sytevia.common.EdoEnvironment;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoConfig2 {
    private static HashMap<String, Object> appConfig;

    public static final void loadAppConfig(Context context) {
        File dataFolder = EdoUtilities.getHTMLFolder();
        try {
            File file = new File(dataFolder, "html/config.json");
            // USE_ASSET_RES forces the bundled copy even when a copy exists in the HTML folder.
            if (!EdoEnvironment.USE_ASSET_RES && dataFolder != null && file.exists()) {
                JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(file);
                // Reads the file as a tree and then converts it, so the top level becomes a
                // HashMap of plain Java values.
                appConfig = EdoUtilities.jsonMapper().convertValue(jsonNode, new TypeReference<HashMap<String, Object>>() {
                });
            } else {
                InputStream is = context.getResources().getAssets().open("edong/html/config.json");
                JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(is);
                appConfig = EdoUtilities.jsonMapper().convertValue(jsonNode, new TypeReference<HashMap<String, Object>>() {
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (appConfig == null) {
            appConfig = new HashMap<String, Object>();
        }
    }

    /**
     * Returns the shared map itself, so a change made by one caller is seen by every later lookup.
     */
    public final static HashMap<String, Object> getAppConfig() {
        if (appConfig == null) {
            appConfig = new HashMap<String, Object>();
        }
        return appConfig;
    }
    
    /**
     * Returns the config's own list object when present, not a new one. The cast is unchecked, so
     * the elements are whatever the JSON parser produced. A missing or non-list value gives a new
     * empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Integer> groupedCardIds() {
        List<Integer> ret = new ArrayList<Integer>();
        if (appConfig != null) {
            Object obj = appConfig.get("groupedCardIds");
            if ( obj != null && obj instanceof List )//Instanceof will help us identify if the object is a List.
            {
                ret = (List<Integer>) obj;
            }
        }
        return ret;
    }
    
    /**
     * Same lookup as groupedCardIds, for the excludedIdsForDeviceB key.
     */
    @SuppressWarnings("unchecked")
    public static List<Integer> excludedDeviceBIds() {
        List<Integer> ret = new ArrayList<Integer>();
        if (appConfig != null) {
            Object obj = appConfig.get("excludedIdsForDeviceB");
            if ( obj != null && obj instanceof List )//Instanceof will help us identify if the object is a List.
            {
                ret = (List<Integer>) obj;
            }
        }
        return ret;
    }
    
    /**
     * Same lookup as groupedCardIds, for the noscreenIds key.
     */
    @SuppressWarnings("unchecked")
    public static List<Integer> noScreenIds() {
        List<Integer> ret = new ArrayList<Integer>();
        if (appConfig != null) {
            Object obj = appConfig.get("noscreenIds");
            if ( obj != null && obj instanceof List )//Instanceof will help us identify if the object is a List.
            {
                ret = (List<Integer>) obj;
            }
        }
        return ret;
    }
}
