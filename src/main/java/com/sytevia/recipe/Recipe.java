/*
 * Holds a recipe's display and configuration fields and derives working state from them.
 * syncMarkup parses the raw markup and cardMarkup JSON text into fields such as hasDetailScreen,
 * shareRules, dependence, topbar, screenTitle and isGrouped, then empties the raw strings.
 * updateActiveState sets the active flag from the account type, RecipeManager's business and
 * premium checks, permission connectivity and the user preference, in that order of precedence.
 * The permission helpers look up the trigger and actions through the RecipeManager singleton and
 * ask the PermissionManager singleton whether each permission is connected. The static helpers
 * convert org.json trees into plain maps and lists.
 */
package com.sytevia.recipe;

import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserPreference;
import com.sytevia.common.Pojo;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoConfig2;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recipe extends Pojo {
    /**
     * Log tag passed to EdoLog when cardMarkup fails to parse.
     */
    public static String TAG = Recipe.class.getSimpleName();

    public int                  doId;
    public int                  triggerId;
    public int                  groupId;
    public int                  displayOrder;
    public int                  releaseDate;
    public boolean              onDisplay;
    public int                  maxVisibleCount;
    public boolean              defaultEnable;
    /**
     * Written only by updateActiveState and read through isActive, so it stays false until that
     * method has run.
     */
    private boolean             active;
    public boolean              deviceSensitive;

    public int                  weight;
    public String               reportName;

    public String               displayName;
    public String               screenTitle;
    public String               subTitle;

    public ArrayList<Integer>   connections;
    public ArrayList<String>    titles;
    public ArrayList<String>    actionIds;
    public String               markup;
    /**
     * JSON text of the markup's "deviceB" node; syncMarkup sets it to "{}" when no such node has
     * ever been read.
     */
    public String               markupB;
    public String               cardMarkup;
    public transient Map<String, Object> markupMap;

    public Map<String, Object> topbar;

    public String               description;
    public String               completeStateSubTitle;
    public String               scheduleStateSubTitle;

    public boolean              dontCompleteTask;
    /**
     * Set by syncMarkup from the markup's "noscreen" flag; the hasDetailScreen() method does not
     * read this field and answers from configuration instead.
     */
    public boolean              hasDetailScreen;
    public transient boolean    hasQuickAction;
    public transient boolean    hasMultiplePreferences;

    public boolean isGrouped;

    public transient ArrayList<Map<String, Object>> quickActions;

    public transient int dynamicHeight;

    public transient int cardHeight;
    public transient String cardHtml;

    /**
     * Strings from the markup's "dependence" array; set to null when syncMarkup finds no markup.
     */
    public List<String> dependence;

    public Map<String, Object> shareRules;

    public String lastUpdateTime;
    public int timeSaved;

    public Recipe() {
    }

    public Recipe(int doId) {
        this.doId = doId;
    }

    /**
     * Decimal text of doId, e.g. doId 42 gives "42".
     */
    public String taskType() {
        return doId+"";
    }

    public boolean isActive() {
        return active;
    }

    public int getMaxVisibleCount() {
        return this.maxVisibleCount;
    }

    /**
     * Returns true when markup or cardMarkup held text and was consumed. Example: markup
     * {"noscreen":true,"doit":{"dontCompleteTask":true}} yields hasDetailScreen false,
     * dontCompleteTask true, markupB "{}" and a true result.
     */
    public boolean syncMarkup() {
        JsonNode n = null;

        boolean isCardMarkupParsed = false;

        //markup
        if (markup != null && markup.length() > 0) {
            try {
                // On a parse failure n stays null, every branch below is skipped, and the markup
                // is still cleared with markupB set to "{}".
                n = EdoUtilities.jsonMapper().readTree(markup);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (n != null) {
                // A missing "noscreen" key leaves the detail screen shown.
                boolean showScreen = true;
                try {
                    if (n.has("noscreen")) {
                        showScreen = !n.get("noscreen").asBoolean();
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
                hasDetailScreen = showScreen;
            }

            if (n != null && n.has("shareRules")) {
                try {
                    JsonNode ruleNode = n.get("shareRules");
                    shareRules = EdoUtilities.jsonMapper().convertValue(ruleNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Reset before reading so that markup without a "doit" node yields false, not a value
            // left from earlier.
            dontCompleteTask = false;
            if (n != null && n.has("doit")) {
                try {
                    JsonNode doitNode = n.get("doit");
                    if (null != doitNode) {
                        JsonNode dontCompleteNode = doitNode.get("dontCompleteTask");
                        if (null != dontCompleteNode) {
                            dontCompleteTask = dontCompleteNode.asBoolean();
                        }
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // markupB is replaced only when "deviceB" is present; otherwise it keeps its earlier
            // value, or becomes "{}" if that was null.
            if (n != null && n.has("deviceB")) {
                try {
                    JsonNode dn = n.get("deviceB");
                    markupB = dn.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (n != null && n.has("dependence")) {
                try {
                    JsonNode shareRulesNode = n.get("dependence");

                    dependence = EdoUtilities.jsonMapper().convertValue(shareRulesNode, new TypeReference<List<String>>() {
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (n != null && n.has("topbar")) {
                try {
                    JsonNode topBarNode = n.get("topbar");
                    topbar = EdoUtilities.jsonMapper().convertValue(topBarNode, new TypeReference<HashMap<String, Object>>() {});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (markupB == null) markupB = "{}";

            // Emptying the raw text marks it as consumed; a later call takes the else branch and
            // resets hasDetailScreen, markupB, dependence and dontCompleteTask to their defaults.
            markup             = "";
            isCardMarkupParsed = true;
        } else {
            hasDetailScreen = false;
            markupB = "{}";
            dependence = null;
            dontCompleteTask = false;
        }

        //cardMarkup
        if (cardMarkup!=null&&cardMarkup.length()>0) {
            try {
                JSONObject cardMarkupJson = new JSONObject(cardMarkup);
                // optJSONObject gives null when the key is missing or not an object, so isGrouped
                // is then left untouched.
                JSONObject groupMarkup = cardMarkupJson.optJSONObject("groupMarkup");
                if (groupMarkup!=null) {
                    String groupTitle = groupMarkup.optString("groupTitle");
                    // optString gives "" for a missing title, so screenTitle keeps its earlier
                    // value.
                    if (groupTitle!=null&&groupTitle.length()>0) {
                        screenTitle = groupTitle;
                    }

                    // Set whenever a groupMarkup object exists, even without a title; nothing in
                    // this method sets it back to false.
                    isGrouped = true;
                }
            } catch (Exception ex) {
                EdoLog.e(TAG, "invalid cardMarkup doId=" + doId);
                ex.printStackTrace();
            }
            // Cleared even when parsing failed, so the same bad text is not parsed again.
            cardMarkup = "";
            isCardMarkupParsed = true;
        }

        return isCardMarkupParsed;
    }


    /**
     * Checks run in order of precedence: account rules first, then permissions, then preference.
     * Example: with accountType 1, a business feature is inactive even if upref.enabled is true.
     */
    protected boolean updateActiveState(int accountType, UserPreference upref) {
        // business recipes are only active for account type 2.
        if (accountType != 2 && RecipeManager.isBusinessFeature(doId)) {
            active = false;
            return active;

        // premium recipes are inactive for account type 0.
        } else if (accountType == 0 && RecipeManager.isPremiumFeature(doId)) {
            active = false;
            return active;

        // recipe's permission(trigger) isn't connected -> recipe is inactive.
        } else if (!arePermissionsConnectedForDiscovery()) {
            // Only trigger permissions are checked here, plus action permissions when groupId is
            // 4.
            active = false;
        // no user preference -> recipe uses default state
        } else if (upref == null) {
            active = defaultEnable;
        } else {// user preference decides
            active = upref.enabled;
        }

        return active;
    }

    public boolean hasDetailScreen() {
        // Example: if the configured no-screen ids include 42, a recipe with doId 42 reports no
        // detail screen.
        return !(EdoConfig2.noScreenIds().contains(doId));
    }

    /// only CHECK for discovery functionality
    public boolean arePermissionsConnectedForDiscovery() {
        return checkPermissions(true);
    }

    /// only CHECK for execution functionality
    public boolean arePermissionsConnectedForExecution() {
        return checkPermissions(false);
    }

    /// ONLY COLLECT for discovery functionality, use checkPermissions() to ensure they are connected
    public ArrayList<String> permissionsForDiscovery() {
        return collectPermissions(true);
    }

    /// ONLY COLLECT for execution functionality, use checkPermissions() to ensure they are connected
    public ArrayList<String> permissionsForExecution() {
        return collectPermissions(false);
    }

    /**
     * Lists each unconnected permission once, in order of first appearance, skipping names that
     * start with "iCloud"; unknown actions or actions without permissions add nothing, and an
     * empty id list gives an empty result.
     */
    public static ArrayList<String> permissionsForActions(List<String> actionIds) {
        ArrayList<String> permissions = new ArrayList<String>();

        for (String actionId : actionIds) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            if (null == action || null == action.permissions) continue;

            for (ArrayList<String> permissionArray : action.permissions) {
                for (String permission : permissionArray) {
                    if (permission.startsWith("iCloud")) continue;
                    // Only unconnected names are added, so a connected permission that appears
                    // again is queried again.
                    if (permissions.contains(permission)) continue;

                    if (!PermissionManager.getInstance().isConnected(permission)) {
                        permissions.add(permission);
                    }
                }
            }
        }

        return permissions;
    }

    /**
     * Unknown actions and actions without permissions count as satisfied, so an empty list returns
     * true.
     */
    public static boolean hasPermissionsForActions(List<String> actionIds) {
        for (String actionId : actionIds) {
            Action action = RecipeManager.getInstance().actionForId(actionId);
            if (null == action || null == action.permissions) continue;

            if (!allPermissionGroupsConnected(action.permissions)) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasPermissionsForAction(int actionId) {
        Action action = RecipeManager.getInstance().actionForId(String.valueOf(actionId));
        // An unknown action is treated as having no requirements and passes.
        if (null == action || null == action.permissions) return true;

        return allPermissionGroupsConnected(action.permissions);
    }

    /**
     * Discovery checks the trigger's groups; action groups are checked for execution and for group
     * 4 in both modes. actionIds must be non-null whenever the action loop runs.
     */
    private boolean checkPermissions(boolean isDiscoveryMode) {
        if (isDiscoveryMode) {
            Trigger trigger = RecipeManager.getInstance().triggerForId(this.triggerId+"");

            if (null != trigger
                    && null != trigger.permissions
                    && !allPermissionGroupsConnected(trigger.permissions)) {
                return false;
            }
        }

        if (groupId == 4 || !isDiscoveryMode) {// group 4 also needs action permissions for discovery.
            for (String actionId : actionIds) {
                Action action = RecipeManager.getInstance().actionForId(actionId);
                if (null == action || null == action.permissions) continue;

                if (!allPermissionGroupsConnected(action.permissions)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * return true if for each array,  some are connected.
     */
    private static boolean allPermissionGroupsConnected(ArrayList<ArrayList<String>> permissionsCollection) {
        for (ArrayList<String> permissions : permissionsCollection) {
            int connectedCnt = 0;
            for (String permission : permissions) {
                if (PermissionManager.getInstance().isConnected(permission)) {
                    connectedCnt++;
                }
            }
            // a non-empty group with no connected permission is considered to be not connected.
            if (connectedCnt == 0 && permissions.size() > 0) return false;
        }

        return true;
    }

    /**
     * Unlike checkPermissions, this lists every unconnected permission rather than judging each
     * group. Example: [["a","b"]] with only b connected passes the check but still returns ["a"].
     */
    private ArrayList<String> collectPermissions(boolean isDiscoveryMode) {
        ArrayList<String> permissions = new ArrayList<String>();

        if (isDiscoveryMode) {
            Trigger trigger = RecipeManager.getInstance().triggerForId(this.triggerId+"");
            if (null != trigger && null != trigger.permissions) {
                for (ArrayList<String> permissionArray : trigger.permissions) {
                    for (String permission : permissionArray) {
                        // Names starting with "iCloud" are left out of the list, although
                        // allPermissionGroupsConnected still counts them.
                        if (permission.startsWith("iCloud")) continue;
                        if (permissions.contains(permission)) continue;

                        if (!PermissionManager.getInstance().isConnected(permission)) {
                            permissions.add(permission);
                        }
                    }
                }
            }
        }

        if (groupId == 4 || !isDiscoveryMode) {
            for (String actionId : actionIds) {
                Action action = RecipeManager.getInstance().actionForId(actionId);
                if (null == action || null == action.permissions) continue;

                for (ArrayList<String> permissionArray : action.permissions) {
                    for (String permission : permissionArray) {
                        if (permission.startsWith("iCloud")) continue;
                        if (permissions.contains(permission)) continue;

                        if (!PermissionManager.getInstance().isConnected(permission)) {
                            permissions.add(permission);
                        }
                    }
                }
            }
        }

        return permissions;
    }

    @Override
    public String toString() {
        // Example: doId 42, subTitle "Sub", maxVisibleCount 3 gives "[42] (Sub)
        // maxVisibleCount:3".
        return new StringBuilder().append("[").append(doId)
                .append("] (").append(subTitle)
                .append(")").append(" maxVisibleCount:" + maxVisibleCount)
                .toString();
    }

    /**
     * Converts nested objects and arrays recursively through JSONArrayToList; a null input gives
     * null. JSON null values stay as org.json's JSONObject.NULL sentinel.
     */
    public static Map<String, Object> JSONObjectToMap(JSONObject jobj){
        Map<String, Object> map = null;
        if(jobj == null) return map;
        map = new HashMap<>();
        try {
            Iterator<String> keysItr = jobj.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jobj.opt(key);
                if (value instanceof JSONObject) {
                    value = JSONObjectToMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = JSONArrayToList((JSONArray) value);
                }
                map.put(key, value);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Elements keep their array order; a null input gives null, and an exception returns the
     * elements converted so far.
     */
    public static List<Object> JSONArrayToList(JSONArray jarray) {

        List<Object> list = null;
        if(jarray == null) return list;
        list = new ArrayList<>();
        try {
            for (int i=0; i<jarray.length(); i++) {
                Object obj = jarray.opt(i);
                if (obj instanceof JSONObject) {
                    list.add(JSONObjectToMap((JSONObject)obj));
                } else if (obj instanceof JSONArray) {
                    list.add(JSONArrayToList((JSONArray)obj));
                } else {
                    list.add(obj);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * releaseDate is compared in seconds since the epoch. Example: threshold 100, releaseDate
     * 1000, now 1050 gives diff 50, so the recipe counts as new; a releaseDate later than now
     * gives a negative diff and also counts as new.
     */
    public boolean newReleased() {
        long newRecipeThreshold = EdoConfig.getInstance().getNewRecipeThreshold();
        long cur = System.currentTimeMillis()/1000;
        long diff = cur-releaseDate;

        return diff < newRecipeThreshold;
    }

    public Map<String, Object> getShareRules() {
        return shareRules;
    }



}// Recipe
