/*
 * Holds the user's profile, linked-account maps and per-task preferences, and moves them between
 * server JSON, locally stored JSON text and a preferences file. loadFromObj fills the fields from
 * a server JsonNode and passes its doPreferences array to syncPreferences. toJsonString and
 * toJsonStringWithPref rebuild JSON text through appendUserJson; the server form filters account
 * maps by their "state" value and adds only preferences modified after a given time. Linked
 * accounts are untyped maps whose string "state" value, read by getAccountState, drives adding,
 * deleting, connection counts and invalid-account reports. imapTempAccounts, iCloudAccounts and
 * hotmailAccounts are rebuilt from imapAccounts by splitImapAccounts, so readers of those three
 * maps see imapAccounts as it stood at the last split.
 */
package com.sytevia.account;

import android.location.Location;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Linked-account fields come in two shapes. Single-account maps (facebookAccount, twitterAccount,
 * linkedInAccount, evernoteAccount, dropboxAccount, boxAccount, salesforceAccount,
 * instagramAccount) hold one account's keys directly. Group maps (googleAccount, yahooAccounts,
 * exchangeAccounts, imapAccounts and the three maps split from imapAccounts) map an account string
 * to a nested map for that account. Methods that take an int type pick the field by comparing
 * against fixed numbers, so a new account kind needs a branch in each of them.
 */
public class User
{
    public static String TAG = "User";
    public static final int AccessTypeNormal = 0;
    public static final int AccessTypePowerUser = 1; //can access some hidden features
    public static final int AccessTypeAdmin = 100;
    public static final int AccessTypeEDOInternal = 99;
    /**
     * appendUserJson compares its appendType argument with USER_DATA_FOR_LOCAL only, so any other
     * value, not just USER_DATA_FOR_SERVER, takes the filtered server branch.
     */
    public static int USER_DATA_FOR_LOCAL = 1; //local client data persist
    public static int USER_DATA_FOR_SERVER = 2; //data for server; account maps are filtered by state
    public String firstName;
    public String lastName;
    public String email;
    public String gender;
    public String birthday;
    /**
     * reset stores both times as whole seconds from System.currentTimeMillis()/1000. loadFromObj
     * stores whatever EdoUtilities.stringToDateLong returns for the server text. appendUserJson
     * writes them back as quoted numbers.
     */
    public long createDate;
    public long lastUpdateTime;

    /**
     * loadFromObj guarantees the "temperature" and "distance" keys are present after a load.
     * getAppPreference turns any stored value into text by appending an empty string.
     */
    public HashMap<String, Object> appPreferences;//app related preferences
    /**
     * getLatLng and getEdoLoc read each value here as a nested map with "latitude", "longitude"
     * and optionally "address" keys. A value that is not a HashMap is treated as absent.
     */
    public HashMap<String, Object> regionMap;

    /**
     * Defaults to 0 when the server omits it and is sent back as a bare number.
     */
    public int sequenceId;
    /**
     * Defaults to 1 when the server omits it. loadFromObj reports it to EdoReporting as "G_Cohort"
     * followed by the number.
     */
    public int cohortId;
    public int accessType; //0 for normal

    /**
     * Both flags are the text "0" or "1", not booleans. loadFromObj defaults them to "0".
     * addAccount type 2 and syncFbInfo set isFacebookEnabled to "1", and delAccount type 2 sets it
     * back to "0".
     */
    public String isFacebookEnabled;
    public String isICalEnabled;
    /**
     * Keyed by the account string. addAccount and syncGoogleInfo write "state", "type" and
     * "default" into each entry as strings, and addAccount also writes "clientID".
     */
    public HashMap<String, Object> googleAccount;
    public HashMap<String, Object> yahooAccounts;
    public HashMap<String, Object> exchangeAccounts;
    public HashMap<String, Object> imapAccounts;
    /**
     * imapTempAccounts, iCloudAccounts and hotmailAccounts share their entry maps with
     * imapAccounts. Changing an entry through either map changes both, but adding or removing keys
     * only shows up in the split maps after splitImapAccounts runs again.
     */
    public HashMap<String, Object> imapTempAccounts;
    public HashMap<String, Object> iCloudAccounts;
    public HashMap<String, Object> hotmailAccounts;
    public HashMap<String, Object> twitterAccount;
    public HashMap<String, Object> linkedInAccount;
    public HashMap<String, Object> evernoteAccount;
    public HashMap<String, Object> dropboxAccount;
    public HashMap<String, Object> boxAccount;
    public HashMap<String, Object> facebookAccount;
    public HashMap<String, Object> salesforceAccount;
    public HashMap<String, Object> instagramAccount;
    public HashMap<String, Object> paymentMethods;

    /**
     * The deprecated fields still matter. loadFromObj uses them to rebuild facebookAccount when
     * the server sends none, delAccount type 2 clears them, and appendUserJson still writes all
     * three.
     */
    @Deprecated
    public String fbId;
    @Deprecated
    public String fbAccessToken;
    @Deprecated
    public long fbExpirationDate;

    public String mobileNumber;

    /**
     * Keyed by EdoUtilities.getDeviceId(). Entries for other devices come from the server and are
     * kept as they are; getDeviceList replaces only the current device's entry.
     */
    public HashMap<String, DeviceProperty> deviceList;
    /**
     * Holds "timeZone", "timeZoneName", "longitude" and "latitude" as text, the same keys
     * getGeoLocation writes.
     */
    public HashMap<String, String> geoLocation;
    /**
     * emails and languages hold raw JSON array text. appendUserJson appends them without quotes,
     * so they must stay valid JSON; loadFromObj and reset default them to "[]".
     */
    public String emails;//json array
    public String languages;//json array
    public int accountState;
    public String locale;
    public String isRunningForTheFirstTime;

    public int totalCompletedCount;
    public String pushToken;
    public String deviceId;
    public int notificationsCount;
    public int currentTaskId;

    /**
     * Keyed by the preference's doType turned into text. It stays null until syncPreferences,
     * setPreference, loadPreferences or reset creates it, and setDoSettings refuses to store
     * anything while it is null.
     */
    private HashMap<String, UserPreference> preferences = null;

    /**
     * loadFromObj copies userName and syteviaAccessToken into app prefs after every load.
     * isTemporaryAccount compares userName with the device id.
     */
    private String userName;
    private String syteviaAccessToken;
    /**
     * One device's entry in deviceList. deviceProperty fills it locally, and loadFromObj builds it
     * from server data with Jackson, which relies on the no-argument constructor and the public
     * fields.
     */
    public static class DeviceProperty
    {
        public String appName;
        public String pushToken;
        public String appVersion;
        public String deviceType;
        public String osType;
        public String osVersion;
        public String IDFA;
        public DeviceProperty()
        {

        }
    }

    /**
     * The fields start as empty text rather than null, and their names match the keys
     * getGeoLocation writes into the geoLocation map.
     */
    public static class GeoLocation
    {
        public String longitude="";
        public String timeZone="";
        public String latitude="";
        public String timeZoneName="";
        public GeoLocation()
        {

        }
    }

    /**
     * Coordinates are doubles here, while getEdoLoc copies the same regionMap keys into text
     * fields.
     */
    public static class RegionMap {
        public double longitude;
        public String timeZone;
        public double latitude;
        public String timeZoneName;
        public String address;
        public long lastUpdateTime;
    }

    /**
     * A plain holder for one linked account. defaultValue is private and is reached only through
     * setDefault and getDefault.
     */
    public static class EdoAccount {

        public String type;
        public String account;
        public String accessToken;
        public String tokenSecret;
        public String accountDisplayName;
        public String state;
        public String email;
        private String defaultValue;
        public void setDefault(String v) {
            defaultValue = v;
        }
        public String getDefault() {
            return defaultValue;
        }
    }

    /**
     * One entry of getInvalidAccount's result. key is the group map key for email accounts, or a
     * fixed provider name for single accounts. state is -1 for every entry the shown code builds.
     */
    public static class AccountKeyInfo {
        public int type;
        public String displayName;
        public String key;
        public int state;
    }

    /**
     * Builds a fresh DeviceProperty on each call from EdoUtilities values. IDFA falls back to
     * empty text when the "googleAdvertisingID" pref is missing, so the serialized entry holds ""
     * instead of null.
     */
    public DeviceProperty deviceProperty()
    {
        DeviceProperty device = new DeviceProperty();
        device.appName = "SyteVia";
        device.pushToken = EdoUtilities.getPushToken();
        device.appVersion = EdoUtilities.getAppVersion();
        device.deviceType = EdoUtilities .getDeviceType();
        device.osType = EdoUtilities.getOSType();
        device.osVersion = EdoUtilities.getOSVersion();
        device.IDFA = EdoUtilities.getPref("googleAdvertisingID");
        if (device.IDFA==null)
        {
            device.IDFA="";
        }
        return device;
    }

    /**
     * Has a side effect on each call: the current device's entry is replaced with a fresh
     * deviceProperty(), so push token and app version are refreshed. appendUserJson and reset call
     * it, which means serializing the user also updates deviceList.
     */
    public HashMap<String, DeviceProperty> getDeviceList()
    {
        String deviceId = EdoUtilities.getDeviceId();
        if (deviceList==null)
        {
            deviceList = new HashMap<>();
        }
        deviceList.put(deviceId, deviceProperty());
        return deviceList;
    }


    /**
     * Overwrites both time zone keys on each call. Coordinates change only when EdoLocationManager
     * has a location; otherwise earlier values, possibly sent by the server, stay. Numbers become
     * text, so a longitude of -122.5 is stored as "-122.5".
     */
    protected HashMap<String, String> getGeoLocation()
    {
        if (geoLocation==null)
        {
            geoLocation = new HashMap<>();
        }
        geoLocation.put("timeZone", EdoUtilities.getTimezone());
        geoLocation.put("timeZoneName", EdoUtilities.getTimezoneName());
        Location location = EdoLocationManager.getInstance().getLocation();
        if (null != location) {
            geoLocation.put("longitude", ""+location.getLongitude());
            geoLocation.put("latitude", ""+location.getLatitude());
        }
        return geoLocation;
    }

    /*
        Parses the user object received from the server. Returns the result of syncing
        the do-preferences, or false if none were present or parsing failed.
     */
    public boolean loadFromObj(JsonNode uv)
    {
        // Becomes true only when a doPreferences array is present and syncPreferences parses it.
        // An exception before that step leaves it false.
        boolean needServerSync=false;
        try
        {
            ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
            // userName and syteviaAccessToken have no null check. If either key is absent, get
            // returns null and asText throws. The outer catch then skips every later field, and
            // the prefs below are written with whatever values those fields already held.
            userName = uv.get("userName").asText();
            syteviaAccessToken = uv.get("syteviaAccessToken").asText();
            // A missing optional text field becomes empty text instead of null. Later
            // TextUtils.isEmpty checks then see it as empty, and jsonText writes "" instead of the
            // text null.
            email = uv.get("email")==null?"":uv.get("email").asText();
            // Names are trimmed on load, so " Ann " is stored as "Ann".
            firstName = uv.get("firstName")==null?"":uv.get("firstName").asText().trim();
            lastName = uv.get("lastName")==null?"":uv.get("lastName").asText().trim();

            JsonNode seqObj = uv.get("sequenceId");
            // Jackson's asInt returns 0 for a text value that is not a number, so "abc" gives
            // sequenceId 0, the same as a missing key.
            sequenceId = seqObj==null ? 0:seqObj.asInt();

            deviceId = uv.get("deviceId")==null?"":uv.get("deviceId").asText();
            fbId = uv.get("fbId")==null?"":uv.get("fbId").asText();
            birthday = uv.get("birthday")==null?"":uv.get("birthday").asText();
            fbAccessToken = uv.get("fbAccessToken")==null?"":uv.get("fbAccessToken").asText();
            // A missing date is stored as 0. appendUserJson writes a fixed constant in place of 0.
            fbExpirationDate = uv.get("fbExpirationDate")==null?0:uv.get("fbExpirationDate").asLong();
            isFacebookEnabled = uv.get("isFacebookEnabled")==null?"0":uv.get("isFacebookEnabled").asText();
            gender = uv.get("gender")==null?"":uv.get("gender").asText();

            // Each map section has its own try, so one malformed section falls back to an empty
            // map. Without it, the exception would reach the outer catch and skip every later
            // field.
            JsonNode node = uv.get("regionMap");
            try
            {
                if (node != null) {
                    regionMap = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    regionMap = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                regionMap = new HashMap<String, Object>();
            }
            //
            node = uv.get("appPreferences");
            try {
                if (node != null) {
                    appPreferences = jsonMapper.convertValue(node, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    appPreferences = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                appPreferences = new HashMap<String, Object>();
            }

            // Missing unit preferences get locale defaults: a locale ending in "_US" such as
            // "en_US" gives "f" and "mi", and "en_GB" gives "c" and "km". Keys the server sent
            // keep their values. The defaults are stored in appPreferences, so they are sent back
            // on the next upload.
            if (!appPreferences.containsKey("temperature")) {
                if (EdoUtilities.getLocale().endsWith("_US")) {
                    appPreferences.put("temperature", "f");
                } else {
                    appPreferences.put("temperature", "c");
                }
            }
            if (!appPreferences.containsKey("distance")) {
                if (EdoUtilities.getLocale().endsWith("_US")) {
                    appPreferences.put("distance", "mi");
                } else {
                    appPreferences.put("distance", "km");
                }
            }
            //
            JsonNode dictNode = uv.get("googleAccount");
            try {
                if (dictNode != null) {
                    googleAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    googleAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                googleAccount = new HashMap<String, Object>();
            }

            // Google entries without a "type" key get type "21" and state "2". An entry that is
            // not a HashMap throws ClassCastException; the empty catch swallows it and leaves the
            // rest of the loop undone.
            try {
                if (!googleAccount.isEmpty()) {
                    for (Object accountObj : googleAccount.values()) {
                        HashMap<String, Object> map = (HashMap<String, Object>) accountObj;
                        if (!map.containsKey("type")) {
                            map.put("type", String.valueOf(21));
                            map.put("state", String.valueOf(2));
                        }
                    }
                }
            } catch (Exception ex) {

            }

            try {
                if (!googleAccount.isEmpty()) {
                    for (Object accountObj : googleAccount.values()) {
                        HashMap<String, Object> map = (HashMap<String, Object>) accountObj;
                        if (!map.containsKey("type")) {
                            map.put("type", String.valueOf(21));
                            map.put("state", String.valueOf(2));
                        }
                    }
                }
            } catch (Exception ex) {

            }
            //yahooAccounts;
            dictNode = uv.get("yahooAccounts");
            try {
                if (dictNode != null) {
                    yahooAccounts = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    yahooAccounts = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                yahooAccounts = new HashMap<String, Object>();
            }
            //exchangeAccounts
            dictNode = uv.get("exchangeAccounts");
            try {
                if (dictNode != null) {
                    exchangeAccounts = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    exchangeAccounts = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                exchangeAccounts = new HashMap<String, Object>();
            }

            //imapAccounts
            dictNode = uv.get("imapAccounts");
            try {
                if (dictNode != null) {
                    imapAccounts = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    imapAccounts = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                imapAccounts = new HashMap<String, Object>();
            }
            // Runs right after imapAccounts is replaced, so the hotmail, iCloud and temp maps
            // match the newly loaded entries.
            splitImapAccounts();
            //twitterAccount;
            dictNode = uv.get("twitterAccount");
            try {
                if (dictNode != null) {
                    twitterAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    twitterAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                twitterAccount = new HashMap<String, Object>();
            }
            //linkedInAccount;
            dictNode = uv.get("linkedInAccount");
            try {
                if (dictNode != null) {
                    linkedInAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    linkedInAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                linkedInAccount = new HashMap<String, Object>();
            }
            //evernoteAccount;
            dictNode = uv.get("evernoteAccount");
            try {
                if (dictNode != null) {
                    evernoteAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    evernoteAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                evernoteAccount = new HashMap<String, Object>();
            }
            //dropboxAccount;
            dictNode = uv.get("dropboxAccount");
            try {
                if (dictNode != null) {
                    dropboxAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    dropboxAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                dropboxAccount = new HashMap<String, Object>();
            }

            //boxAccount;
            dictNode = uv.get("boxAccount");
            try {
                if (dictNode != null) {
                    boxAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    boxAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                boxAccount = new HashMap<String, Object>();
            }

            //salesforceAccount;
            dictNode = uv.get("salesforceAccount");
            try {
                if (dictNode != null) {
                    salesforceAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    salesforceAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                salesforceAccount = new HashMap<String, Object>();
            }

            //instagramAccount;
            dictNode = uv.get("instagramAccount");
            try {
                if (dictNode != null) {
                    instagramAccount = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                }
                else {
                    instagramAccount = new HashMap<String, Object>();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                instagramAccount = new HashMap<String, Object>();
            }
            //facebookAccount
            dictNode = uv.get("facebookAccount");
            // A server facebookAccount that has "account" and "accessToken" but no "state" gets
            // state "0", which isConnectedState counts as connected.
            if (dictNode != null)
            {
                try {
                    facebookAccount = jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                    });
                    if (facebookAccount.containsKey("account") && facebookAccount.containsKey("accessToken")
                            && !facebookAccount.containsKey("state")) {
                        facebookAccount.put("state", String.valueOf(0));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    facebookAccount = new HashMap<String, Object>();
                }
            }
            else
            {
                // With no facebookAccount from the server, one is rebuilt from the legacy fields.
                // For example, fbId "x", fbAccessToken "t" and isFacebookEnabled "1" give account
                // "x", accessToken "t" and state "1". The same fbId with an empty token or a
                // disabled flag gives accessToken "" and state "-1". An empty fbId leaves the map
                // empty.
                facebookAccount = new HashMap<String, Object>();
                if(!TextUtils.isEmpty(fbId))
                {
                    if(!TextUtils.isEmpty(fbAccessToken) && "1".equals(isFacebookEnabled)) {
                        facebookAccount.put("account", fbId);
                        facebookAccount.put("accessToken", fbAccessToken);
                        facebookAccount.put("state", String.valueOf(1));
                    } else {
                        facebookAccount.put("account", fbId);
                        facebookAccount.put("accessToken", "");
                        facebookAccount.put("state", String.valueOf(-1));
                    }

                }
            }


            totalCompletedCount = uv.get("totalCompletedCount")==null?0:uv.get("totalCompletedCount").asInt();
            notificationsCount = uv.get("notificationsCount")==null?0:uv.get("notificationsCount").asInt();
            currentTaskId = uv.get("currentTaskId")==null?0:uv.get("currentTaskId").asInt();

            // The deviceList and geoLocation conversions have no inner try. A malformed value
            // jumps to the outer catch, so every field after it keeps its old value.
            dictNode = uv.get("deviceList");
            if (dictNode!=null)
            {
                deviceList = (HashMap<String, DeviceProperty>)EdoUtilities.jsonMapper().convertValue(dictNode, new TypeReference<HashMap<String, DeviceProperty>>(){});
            }
            else
            {
                deviceList = new HashMap<>();
            }
            dictNode = uv.get("geoLocation");
            if (dictNode!=null)
            {
                geoLocation = (HashMap<String, String>)EdoUtilities.jsonMapper().convertValue(dictNode, new TypeReference<HashMap<String, String>>(){});
            }
            else
            {
                geoLocation = new HashMap<>();
            }

            dictNode = uv.get("emails");
            if (dictNode!=null)
            {
                emails = dictNode.toString();
            }
            else
            {
                emails = "[]";
            }


            dictNode = uv.get("accountState");
            accountState = dictNode==null?0:dictNode.asInt();
            dictNode = uv.get("mobileNumber");
            mobileNumber = dictNode==null?"":dictNode.asText();


            dictNode = uv.get("languages");
            if (dictNode!=null)
            {
                languages = dictNode.toString();
            }
            else
            {
                languages = "[]";
            }

            dictNode = uv.get("locale");
            locale = dictNode==null?"":dictNode.asText();

            dictNode = uv.get("isRunningForTheFirstTime");
            isRunningForTheFirstTime = dictNode==null?"":dictNode.asText();

            dictNode = uv.get("isICalEnabled");
            isICalEnabled = dictNode==null?"0":dictNode.asText();
            dictNode = uv.get("cohortId");
            cohortId = dictNode==null?1:dictNode.asInt();
            // Reports the cohort and user as EdoReporting super properties. With cohortId 1 the
            // cohort property is "G_Cohort1", and a null userName is reported as "Unknown".
            EdoReporting.setSuperProperty("cohort", "G_Cohort" + cohortId);
            EdoReporting.setSuperProperty("edoUserId", userName==null?"Unknown":userName);

            dictNode = uv.get("accessType");
            accessType = dictNode==null?0:dictNode.asInt();

            //createDate
            dictNode = uv.get("createDate");
            // The node's text form goes to stringToDateLong, so a numeric node arrives there as
            // its digits.
            createDate = dictNode==null?0:EdoUtilities.stringToDateLong(dictNode.asText());

            //lastUpdateTime
            dictNode = uv.get("lastUpdateTime");
            lastUpdateTime = dictNode==null?0:EdoUtilities.stringToDateLong(dictNode.asText());

            // Server preferences are merged into the existing map. Entries with the same doType
            // are replaced and others are kept. The method's return value reflects only this step.
            JsonNode arrayNode = uv.get("doPreferences");
            if (arrayNode!=null)
            {
                needServerSync = syncPreferences(arrayNode);
            }

            // The paymentMethods conversion has no inner try. A failure here reaches the outer
            // catch after needServerSync has already been set.
            dictNode = uv.get("paymentMethods");
            if (dictNode != null) {
                paymentMethods = (HashMap<String, Object>)jsonMapper.convertValue(dictNode, new TypeReference<HashMap<String, Object>>() {
                });
            }
            else {
                paymentMethods = new HashMap<String, Object>();
            }
        }
        catch (Exception ex)
        {
            // Fields assigned before the failing line keep their new values, and later ones keep
            // whatever they held before the call.
            ex.printStackTrace();
        }
        // These pref writes run even after an exception, storing the current userName and token,
        // which may be the values from before this call.
        EdoUtilities.setPref("userName", userName);
        EdoUtilities.setPref("syteviaAccessToken", syteviaAccessToken);
        EdoUtilities.setAcctBackupPref("userName", userName);
        EdoUtilities.setAcctBackupPref("firstName", firstName);
        EdoUtilities.setAcctBackupPref("lastName", lastName);
        return needServerSync;
    }

    /**
     * RecipeManager.updateActiveState runs only when loadFromObj returned true, which means a
     * doPreferences array was present and parsed.
     */
    public boolean syncFromObj(JsonNode uv) {
        boolean result = loadFromObj(uv);
        if (result) {
            RecipeManager rm = RecipeManager.getInstance();
            rm.updateActiveState();
        }
        return  result;
    }

    /**
     * Each element is parsed by UserPreference.loadFromObj and stored under its doType as text;
     * for example doTypes 3 and 7 become keys "3" and "7". A repeated doType keeps the later
     * element. An exception part way through keeps the entries already stored and returns false.
     * An empty array returns true.
     */
    public boolean syncPreferences(JsonNode prefs)
    {
        try
        {
            if (preferences==null) preferences = new HashMap<>();
            for(JsonNode pref:prefs)
            {
                UserPreference userPreference = UserPreference.loadFromObj(pref);
                preferences.put(userPreference.doType + "", userPreference);
            }
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    protected UserPreference getPreference(String taskType) {
        if (preferences!=null) return preferences.get(taskType);
        return null;
    }

    /**
     * Overwrites locallyModifiedTime with the current time in seconds. This makes the entry newer
     * than any earlier upload time, so toJsonStringWithPref includes it. For example, if the last
     * upload passed 500 and now is 800, the entry is sent.
     */
    protected boolean setPreference(String taskType, UserPreference up) {
        if (taskType==null || up==null) return false;
        if (preferences==null) preferences = new HashMap<>();
        up.locallyModifiedTime = System.currentTimeMillis()/1000;
        preferences.put(taskType, up);
        EdoLog.v(TAG,"updated preference for "+ taskType + " Pref:"+ up);
        return true;
    }
    /**
     * A stored value becomes text by appending an empty string: Boolean true gives "true", and a
     * stored null gives "null". That text is not null, so no default replaces it. Only
     * "temperature" and "distance" have locale defaults; any other missing key returns null.
     */
    protected String getAppPreference(String pref) {

        String value = null;
        if (appPreferences != null && appPreferences.containsKey(pref)) {
            value = appPreferences.get(pref)+"";
        }

        if (value==null) {
            String default_value = null;
            String locale = EdoUtilities.getLocale();
            if (pref.equals("temperature")) {
                if (locale.endsWith("_US")) {
                    default_value = "f";
                }
                else {
                    default_value = "c";
                }
                value = default_value;
            }
            else if (pref.equals("distance")) {
                if (locale.endsWith("_US")) {
                    default_value = "mi";
                }
                else {
                    default_value = "km";
                }
                value = default_value;
            }
        }
        return value;
    }
    /**
     * Stores the value without any default logic, and creates the map first if it is null.
     */
    public void setAppPreference(String pref, String value)
    {
        if (appPreferences==null) appPreferences= new HashMap<>();
        appPreferences.put(pref, value);
    }
    public String getUserName()
    {
        return this.userName;
    }
    protected String getSyteviaAccessToken() {
        return this.syteviaAccessToken;
    }
    public void setUserName(String newName)
    {
        this.userName = newName;
    }
    public void setSyteviaAccessToken(String newToken) {
        this.syteviaAccessToken = newToken;
    }

    /**
     * Reads edoUserPreferences.json from the app's files directory and merges it into the current
     * map through syncPreferences. When the file is missing or the load fails, the map is replaced
     * with an empty one, discarding preferences held in memory and any entries stored before the
     * failure.
     */
    protected boolean loadPreferences() {
        boolean loadSuccess= false;
        EdoLog.d(TAG, "Loading user preference data from file system");
        File f = AQUtility.getContext().getFileStreamPath("edoUserPreferences.json");
        if (f.exists()) {
            try {
                JsonNode node = EdoUtilities.jsonMapper().readTree(f);
                loadSuccess = syncPreferences(node);
                // The logged size counts the whole map, including entries held before this load.
                EdoLog.d(TAG, "Loaded "+ preferences.size() + " user preferences");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (!loadSuccess) {
            preferences = new HashMap<>();
        }
        return loadSuccess;
    }

    /**
     * Writes the map's values, not its keys, as a JSON array. loadPreferences reads that array
     * back through syncPreferences, which rebuilds the keys from each doType. Returns false when
     * preferences is null or the write throws.
     */
    public boolean persistPreferences()
    {
        boolean success = false;
        if (preferences!=null) {
            File f = AQUtility.getContext().getFileStreamPath("edoUserPreferences.json");
            try {
                Collection<UserPreference> allUPs = preferences.values();
                EdoUtilities.jsonMapper().writeValue(f, allUPs);
                success=true;
                EdoLog.d(TAG,"Saved user preferences to file");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Deletes edoUser.json from the app's files directory and returns File.delete's result, which
     * is false when the file did not exist.
     */
    public boolean delUserFile()
    {
        File f = AQUtility.getContext().getFileStreamPath("edoUser.json");
        return f.delete();
    }

    /**
     * Clears the profile, every account map and preferences, and sets locale, push token and
     * device id from the current device. createDate and lastUpdateTime become the current time in
     * seconds. sequenceId, cohortId, accessType, the three counters and currentTaskId keep their
     * values. The method returns false in every case.
     */
    public boolean reset()
    {
        this.email = "";
        this.firstName = "";
        this.lastName = "";
        this.regionMap = new HashMap<>();
        this.appPreferences = new HashMap<>();
        this.paymentMethods = new HashMap<>();
        this.googleAccount = new HashMap<>();
        this.yahooAccounts = new HashMap<>();
        this.exchangeAccounts = new HashMap<>();
        this.imapAccounts = new HashMap<>();
        this.twitterAccount = new HashMap<>();
        this.linkedInAccount = new HashMap<>();
        this.evernoteAccount = new HashMap<>();
        this.dropboxAccount = new HashMap<>();
        this.facebookAccount = new HashMap<>();
        this.salesforceAccount = new HashMap<>();
        this.instagramAccount = new HashMap<>();
        this.imapTempAccounts = new HashMap<>();
        this.iCloudAccounts = new HashMap<>();
        this.hotmailAccounts = new HashMap<>();
        this.userName = "";
        this.syteviaAccessToken = "";
        this.fbAccessToken = "";
        this.fbId = "";
        this.isFacebookEnabled = "0";
        this.birthday = "";
        this.fbExpirationDate = 0;
        this.gender = "";
        this.mobileNumber = "";
        this.isICalEnabled = "0";
        this.isRunningForTheFirstTime = "";
        this.locale = EdoUtilities.getLocale();
        this.languages = "[]";
        this.emails = "[]";
        this.pushToken = EdoUtilities.getPushToken();
        this.deviceId = EdoUtilities.getDeviceId();
        // Both calls are made for their side effects: they fill this device's deviceList entry and
        // the geoLocation time zone.
        this.getDeviceList();
        this.getGeoLocation();
        this.createDate = System.currentTimeMillis()/1000;
        this.lastUpdateTime = System.currentTimeMillis()/1000;
        this.accountState = 0;
        this.appPreferences = new HashMap<>();
        this.preferences = new HashMap<>();
        return false;
    }

    /**
     * A null userName counts as temporary, and so does a userName equal to the device id.
     */
    public boolean isTemporaryAccount()
    {
        if (userName==null) return true;
        return userName.equals(EdoUtilities.getDeviceId());
    }

    /**
     * Returns false for a null or empty map, an unknown type, a missing required key, an already
     * connected email account, or an exception caught inside the group branches. Single accounts
     * are replaced whole, while email accounts are stored by their "account" string in the
     * matching group map.
     */
    public boolean addAccount(int type, HashMap<String, Object> accountMap) {
        boolean result = true;
        if (accountMap == null || accountMap.isEmpty())
            return false;
        // Profile fields are filled from the map only when currently empty. Callers must supply
        // "fbId" and "fbAccessToken", because both are read with toString and nothing here catches
        // a missing key.
        if (type == 2) {
            if (facebookAccount == null) {
                facebookAccount = new HashMap<String, Object>();
            }
            if (TextUtils.isEmpty(firstName) && accountMap.get("firstName") != null) {
                firstName = accountMap.get("firstName").toString();
            }
            if (TextUtils.isEmpty(lastName) && accountMap.get("lastName") != null) {
                lastName = accountMap.get("lastName").toString();
            }
            if (TextUtils.isEmpty(email) && accountMap.get("email") != null) {
                email = accountMap.get("email").toString();
            }
            if (TextUtils.isEmpty(birthday) && accountMap.get("birthday") != null) {
                birthday = accountMap.get("birthday").toString();
            }

            // Saves the image URL only if no "UserImageUrl" pref exists yet.
            saveProfileImageUrl(accountMap);

            isFacebookEnabled = "1";
            String account = accountMap.get("fbId").toString();
            String token = accountMap.get("fbAccessToken").toString();
            facebookAccount.put("account", account);
            facebookAccount.put("accessToken", token);
            facebookAccount.put("state", String.valueOf(1));
            Object permissions = accountMap.get("permissions");
            if (permissions != null) {
                facebookAccount.put("permissions", permissions);
            }
        }
        else if (type == 5) {
            // Builds a new map from the caller's values and replaces twitterAccount whole. Both
            // "secretToken" and "accessToken" are required, and "sessionHandle" starts as empty
            // text.
            HashMap<String, Object> value = new HashMap<String, Object>();
            Object tokenSecret = accountMap.get("secretToken");
            if (tokenSecret == null) {
                result = false;
            }
            else {
                value.put("secretToken", tokenSecret);
                Object token = accountMap.get("accessToken");
                if (token == null) {
                    result = false;
                }
                else {
                    value.put("accessToken", token);
                    value.put("state", String.valueOf(1));
                    value.put("sessionHandle", "");
                    twitterAccount = value;
                }
            }
        }
        else if (type == 14) {
            // All three of "secretToken", "accessToken" and "account" are required;
            // "accountDisplayName" is copied only when present.
            HashMap<String, Object> value = new HashMap<String, Object>();
            Object tokenSecret = accountMap.get("secretToken");
            Object token = accountMap.get("accessToken");
            Object linkedinAccount = accountMap.get("account");
            if (tokenSecret == null || token == null || linkedinAccount == null) {
                result = false;
            }
            else {
                value.put("secretToken", tokenSecret);
                value.put("account", linkedinAccount);
                value.put("accessToken", token);
                Object account = accountMap.get("accountDisplayName");
                if (account != null) {
                    value.put("accountDisplayName", account);
                }
                value.put("state", String.valueOf(1));
                value.put("sessionHandle", "");
                saveProfileImageUrl(accountMap);
                linkedInAccount = value;
            }
        }
        else if (type == 25) {
            // Only "accessToken" is required; "account" is copied when the key exists, even if its
            // value is null.
            HashMap<String, Object> value = new HashMap<String, Object>();
            Object token = accountMap.get("accessToken");
            if (token == null) {
                result = false;
            }
            else {
                value.put("accessToken", token);
                if (accountMap.containsKey("account")) {
                    value.put("account", accountMap.get("account"));
                }
                value.put("state", String.valueOf(1));
                evernoteAccount = value;
            }
        }
        else if (type == 15) {
            // Types 15, 29, 30 and 36 store the caller's own map after adding "state" and
            // "sessionHandle". Later changes the caller makes to that map change the stored
            // account too.
            Object token = accountMap.get("accessToken");
            if (token == null) {
                result = false;
            }
            else {
                accountMap.put("state", String.valueOf(1));
                accountMap.put("sessionHandle", "");
                dropboxAccount = accountMap;
            }
        }
        else if (type == 29) {
            Object token = accountMap.get("accessToken");
            if (token == null) {
                result = false;
            }
            else {
                accountMap.put("state", String.valueOf(1));
                accountMap.put("sessionHandle", "");
                boxAccount = accountMap;
            }
        }
        else if (type == 30) {
            Object token = accountMap.get("accessToken");
            if (token == null) {
                result = false;
            }
            else {
                accountMap.put("state", String.valueOf(1));
                accountMap.put("sessionHandle", "");
                salesforceAccount = accountMap;
            }
        }
        else if (type == 36) {
            Object token = accountMap.get("accessToken");
            if (token == null) {
                result = false;
            }
            else {
                accountMap.put("state", String.valueOf(1));
                accountMap.put("sessionHandle", "");
                instagramAccount = accountMap;
            }
        }
        else if (type == 21) {
            Object account = accountMap.get("account");
            if (account == null) {
                result = false;
            }
            else {
                try {
                    HashMap<String, Object> oldAccount = null;
                    // An existing entry in state 0, 1 or 2 makes the method return false right
                    // away. Other states, such as -1 or 3, allow the account to be added again
                    // over the old entry.
                    if (!googleAccount.keySet().contains(account.toString())) { //not found
                    }
                    else {
                        oldAccount = (HashMap<String, Object>)googleAccount.get(account.toString());
                        int state = getAccountState(oldAccount);
                        EdoLog.e(TAG, "Already existed! account = "+ account.toString() + " state = " + state);
                        if (isConnectedState(state)) {
                            return false;
                        }
                    }

                    // Carries "flashBack", "catchAllType" and "catchAllTypeSf" from the old entry
                    // into the new map. For example, re-adding an account whose old entry had
                    // catchAllType "4" keeps "4".
                    Object flashback = null;
                    Object catchallType = null;
                    Object catchallTypeSf = null;
                    if (oldAccount != null) {
                        flashback = oldAccount.get("flashBack");
                        catchallType = oldAccount.get("catchAllType");
                        catchallTypeSf = oldAccount.get("catchAllTypeSf");
                    }
                    if (flashback != null) {
                        accountMap.put("flashBack", flashback);
                    }
                    if (catchallType != null) {

                        accountMap.put("catchAllType", catchallType);
                    }
                    if (catchallTypeSf != null) {
                        accountMap.put("catchAllTypeSf", catchallTypeSf);
                    }
                    // The values are stored as strings: state "1", type "21" and default "true".
                    // Only this branch adds "clientID" from EdoEnvironment.
                    accountMap.put("state", String.valueOf(1));
                    accountMap.put("type", String.valueOf(type));
                    accountMap.put("default", String.valueOf(true));
                    accountMap.put("clientID", EdoEnvironment.getGoogleClientId());
                    googleAccount.put(account.toString(), accountMap);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
            }
        }
        else if (type == 13) {
            Object account = accountMap.get("account");
            if (account == null) {
                result = false;
            }
            else {
                try {
                    HashMap<String, Object> oldAccount = null;
                    if (!yahooAccounts.keySet().contains(account.toString())) { //not found
                    }
                    else {
                        oldAccount = (HashMap<String, Object>)yahooAccounts.get(account.toString());
                        int state = getAccountState(oldAccount);
                        EdoLog.e(TAG, "Already existed! account = "+ account.toString() + " state = " + state);
                        if (isConnectedState(state)) {
                            return false;
                        }
                    }
                    Object flashback = null;
                    Object catchallType = null;
                    Object catchallTypeSf = null;

                    if (oldAccount != null) {
                        flashback = oldAccount.get("flashBack");
                        catchallType = oldAccount.get("catchAllType");
                        catchallTypeSf = oldAccount.get("catchAllTypeSf");
                    }
                    if (flashback != null) {
                        accountMap.put("flashBack", flashback);
                    }
                    if (catchallType != null) {
                        accountMap.put("catchAllType", catchallType);
                    }
                    if (catchallTypeSf != null) {
                        accountMap.put("catchAllTypeSf", catchallTypeSf);
                    }
                    accountMap.put("state", String.valueOf(1));
                    accountMap.put("type", String.valueOf(type));
                    accountMap.put("default", String.valueOf(true));
                    yahooAccounts.put(account.toString(), accountMap);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
            }
        }
        else if (type == 24) {
            Object account = accountMap.get("account");
            // Exchange accounts also need "host" and "password". A missing or empty display name
            // is replaced with the account itself, so "me@corp" with no display name gets
            // accountDisplayName "me@corp".
            Object accountHost = accountMap.get("host");
            Object password = accountMap.get("password");
            Object displayName = accountMap.get("accountDisplayName");
            if (account == null || accountHost == null || password == null) {
                result = false;
            }
            else {
                try {
                    HashMap<String, Object> oldAccount = null;
                    if (!exchangeAccounts.keySet().contains(account.toString())) { //not found
                    }
                    else {
                        oldAccount = (HashMap<String, Object>)exchangeAccounts.get(account.toString());
                        int state = getAccountState(oldAccount);
                        EdoLog.e(TAG, "Already existed! account = "+ account.toString() + " state = " + state);
                        if (isConnectedState(state)) {
                            return false;
                        }
                    }
                    Object flashback = null;
                    Object catchallType = null;
                    Object catchallTypeSf = null;
                    if (oldAccount != null) {
                        flashback = oldAccount.get("flashBack");
                        catchallType = oldAccount.get("catchAllType");
                        catchallTypeSf = oldAccount.get("catchAllTypeSf");
                    }
                    if (displayName == null || displayName.toString().length() == 0) {
                        accountMap.put("accountDisplayName", account);
                    }
                    if (flashback != null) {
                        accountMap.put("flashBack", flashback);
                    }
                    if (catchallType != null) {
                        accountMap.put("catchAllType", catchallType);
                    }
                    if (catchallTypeSf != null) {
                        accountMap.put("catchAllTypeSf", catchallTypeSf);
                    }
                    accountMap.put("state", String.valueOf(1));
                    accountMap.put("type", String.valueOf(type));
                    accountMap.put("default", String.valueOf(true));
                    exchangeAccounts.put(account.toString(), accountMap);

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
            }
        }
        else if (type == 26 || type == 37) {
            // Types 26 and 37 both go into imapAccounts. The stored "type" string separates them
            // later: splitImapAccounts puts 37 in hotmailAccounts and 26 in imapTempAccounts.
            Object account = accountMap.get("account");
            if (account == null) {
                result = false;
            }
            else {
                try {
                    HashMap<String, Object> oldAccount = null;
                    if (!imapAccounts.keySet().contains(account.toString())) { //not found
                    }
                    else {
                        oldAccount = (HashMap<String, Object>)imapAccounts.get(account.toString());
                        int state = getAccountState(oldAccount);
                        EdoLog.e(TAG, "Already existed! account = "+ account.toString() + " state = " + state);
                        if (isConnectedState(state)) {
                            return false;
                        }
                    }

                        Object flashback = null;
                        Object catchallType = null;
                        Object catchallTypeSf = null;
                        if (oldAccount != null) {
                            flashback = oldAccount.get("flashBack");
                            catchallType = oldAccount.get("catchAllType");
                            catchallTypeSf = oldAccount.get("catchAllTypeSf");
                        }
                        if (flashback != null) {
                            accountMap.put("flashBack", flashback);
                        }
                        if (catchallType != null) {
                            accountMap.put("catchAllType", catchallType);
                        }
                        if (catchallTypeSf != null) {
                            accountMap.put("catchAllTypeSf", catchallTypeSf);
                        }
                        // Unlike the exchange branch, the display name is always overwritten with
                        // the account string.
                        accountMap.put("accountDisplayName", account);
                        accountMap.put("state", String.valueOf(1));
                        accountMap.put("type", String.valueOf(type));
                        accountMap.put("default", String.valueOf(true));
                        imapAccounts.put(account.toString(), accountMap);
                        // Re-splits so that getAccount and getConnectionState see the new entry in
                        // the hotmail or temp map.
                        splitImapAccounts();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Only type 2 is handled, and it needs a non-empty facebookAccount. "fbId", "fbAccessToken"
     * and "permissions" are copied when present, and state becomes "2" even if none were given.
     * Other types return false.
     */
    public boolean updateAccount(int type, HashMap<String, Object> accountMap) {
        if (accountMap == null || accountMap.isEmpty())
            return false;

        if (type == 2) {
            if (facebookAccount == null || facebookAccount.isEmpty()) {
                return false;
            }
            Object objectValue = accountMap.get("fbId");
            if (objectValue != null) {
                facebookAccount.put("account", objectValue);
            }
            objectValue = accountMap.get("fbAccessToken");
            if (objectValue != null) {
               facebookAccount.put("accessToken", objectValue);
            }
            facebookAccount.put("state", String.valueOf(2));
            objectValue = accountMap.get("permissions");
            if (objectValue != null) {
               facebookAccount.put("permissions", objectValue);
            }
            return true;
        }
        return false;
    }

    /**
     * Deleting marks an account with state "3" instead of removing it, so the entry stays in its
     * map and is still serialized. Group types find the entry by identifier; single types ignore
     * identifier.
     */
    public boolean delAccount(int type, String identifier, HashMap<String,Object> accountMap) {
        boolean result = true;
        if (type == 2) {
            // Type 2 clears the legacy fields, empties "permissions" and resets the "Facebook"
            // permissions in PermissionManager. It writes into facebookAccount without a null
            // check, so that map must exist.
            isFacebookEnabled = "0";
            fbId = "";
            fbAccessToken = "";
            fbExpirationDate = 0;
            facebookAccount.put("state", String.valueOf(3));
            facebookAccount.put("permissions", "");
            PermissionManager.resetPermissions("Facebook");
        }
        else if (type == 5
                || type == 14
                || type == 25) {

            HashMap<String, Object> value = null;
            if (type == 5) {
                value = twitterAccount;
            }
            else if (type == 14) {
                value = linkedInAccount;
            }
            else if (type == 25) {
                value = evernoteAccount;
            }
            // For single accounts, state "3" is written even when no state existed; the missing
            // state is only logged.
            if (!value.containsKey("state")) {
                EdoLog.e(TAG, "delAccount, no state for type:" + type);
            }
            value.put("state", String.valueOf(3));
        }
        else if (type == 29) {
            HashMap<String, Object> value = null;
            value = boxAccount;
            if (!value.containsKey("state")) {
                EdoLog.e(TAG, "delAccount, no state for type:" + type);
            }
            value.put("state", String.valueOf(3));
        }
        else if (type == 30) {
            HashMap<String, Object> value = null;
            value = salesforceAccount;
            if (!value.containsKey("state")) {
                EdoLog.e(TAG, "delAccount, no state for type:" + type);
            }
            value.put("state", String.valueOf(3));
        }
        else if (type == 15) {
            HashMap<String, Object> value = null;
            value = dropboxAccount;
            if (!value.containsKey("state")) {
                EdoLog.e(TAG, "delAccount, no state for type:" + type);
            }
            value.put("state", String.valueOf(3));
        }
        else if (type == 36) {
            HashMap<String, Object> value = null;
            value = instagramAccount;
            if (!value.containsKey("state")) {
                EdoLog.e(TAG, "delAccount, no state for type:" + type);
            }
            value.put("state", String.valueOf(3));
        }

        else if (type == 21) {
            // Returns false when the group is empty or null, when identifier is not a key, or when
            // the entry has no "state". In each of those cases nothing is changed.
            if (googleAccount == null || googleAccount.isEmpty()) {
                result = false;
            }
            else {
                Object oldAccount = googleAccount.get(identifier);
                if (oldAccount == null) {
                    result = false;
                }
                else {
                    HashMap<String, Object> value = (HashMap<String, Object>)oldAccount;
                    if (value.get("state") != null) {
                        value.put("state", String.valueOf(3));
                    }
                    else {
                        result = false;
                    }
                }
            }
        }
        else if (type == 13) {
            if (yahooAccounts == null || yahooAccounts.isEmpty()) {
                result = false;
            }
            else {
                Object oldAccount = yahooAccounts.get(identifier);
                if (oldAccount == null) {
                    result = false;
                }
                else {
                    HashMap<String, Object> value = (HashMap<String, Object>)oldAccount;
                    if (value.get("state") != null) {
                        value.put("state", String.valueOf(3));
                    }
                    else {
                        result = false;
                    }
                }
            }
        }
        else if (type == 24) {
            if (exchangeAccounts == null || exchangeAccounts.isEmpty()) {
                result = false;
            }
            else {
                Object oldAccount = exchangeAccounts.get(identifier);
                if (oldAccount == null) {
                    result = false;
                }
                else {
                    HashMap<String, Object> value = (HashMap<String, Object>)oldAccount;
                    if (value.get("state") != null) {
                        value.put("state", String.valueOf(3));
                    }
                    else {
                        result = false;
                    }
                }
            }
        }
        else if (type == 26 || type == 37) {
        if (imapAccounts == null || imapAccounts.isEmpty()) {
            result = false;
        }
        else {
            Object oldAccount = imapAccounts.get(identifier);
            if (oldAccount == null) {
                result = false;
            }
            else {
                HashMap<String, Object> value = (HashMap<String, Object>)oldAccount;
                if (value.get("state") != null) {
                    value.put("state", String.valueOf(3));
                    // Re-splits so the hotmail and temp maps hold the same entry map with its new
                    // state.
                    splitImapAccounts();
                }
                else {
                    result = false;
                }
            }
        }
    }
        else {
        result = false;
    }
    return result;
}

    /**
     * For each account map in newMarks, finds the group map from its "type" and marks the account
     * with state "2" and a catch-all type taken from sku. Entries that are not maps or have an
     * unmatched type are skipped. Returns true when at least one entry was handled.
     */
    protected boolean markFlashback(HashMap<String, Object> newMarks, String sku) {
        if (newMarks == null || newMarks.isEmpty()) {
            return false;
        }
        boolean result = false;
        for (Object accountObj : newMarks.values()) {
            if (!(accountObj instanceof  HashMap))
                continue;
            HashMap<String, Object> account = (HashMap<String, Object>)accountObj;
            Object typeO = account.get("type");
            HashMap<String, Object> target = null;
            // Types are compared as strings, so a "type" stored as the number 21 instead of the
            // text "21" matches no group and the entry is skipped.
            if ("21".equals(typeO)) {
                target = googleAccount;
            }
            else if ("24".equals(typeO)) {
                target = exchangeAccounts;
            }
            else if ("26".equals(typeO) || "27".equals(typeO)) {
                target = imapAccounts;
            }
            else if ("13".equals(typeO)) {
                target = yahooAccounts;
            }
            if (target == null)
                continue;
            // Every matched entry must carry an "account" value, since it is read with toString to
            // build the lookup key.
            String key = account.get("account").toString();
            HashMap<String, Object> targetAcc = (HashMap<String, Object>)target.get(key);
            if (targetAcc != null) {
                targetAcc.put("state", String.valueOf(2));
                // getCatchallType wins; getCatchallTypeSf is asked only when the first returns 0.
                // For example, first 4 sets catchAllType "4"; first 0 and second 2 sets
                // catchAllTypeSf "2"; both 0 sets neither.
                int type = EdoPurchaseHelper.getCatchallType(sku);
                if (type != 0) {
                    targetAcc.put("catchAllType", String.valueOf(type));
                }
                else {
                    int typesf =  EdoPurchaseHelper.getCatchallTypeSf(sku);
                    if (typesf != 0) {
                        targetAcc.put("catchAllTypeSf", String.valueOf(typesf));
                    }
                }
            }
            else {
                // An account not yet in the group is marked the same way and then stored as it is,
                // keeping its own "type" and other keys.
                account.put("state", String.valueOf(2));
                int type = EdoPurchaseHelper.getCatchallType(sku);

                if (type != 0) {
                    account.put("catchAllType",String.valueOf(type));
                }
                else {
                    int typesf =  EdoPurchaseHelper.getCatchallTypeSf(sku);
                    if (typesf != 0) {
                        account.put("catchAllTypeSf",String.valueOf(typesf));
                    }
                }
                target.put(key, account);
            }

            result = true;
        }
        return result;
    }


    /**
     * Looks the key up across the email groups with getEmailAccountById and marks the first match
     * using the same sku rule. Returns false for an empty key or when no group holds it.
     */
    protected boolean markFlashback(String key, String sku) {
        if (key == null || key.length() == 0) {
            return false;
        }
        boolean result = false;

        Map<String, Object> targetAcc = getEmailAccountById(key);
        if (targetAcc != null) {
            targetAcc.put("state", String.valueOf(2));
            int type = EdoPurchaseHelper.getCatchallType(sku);
            if (type != 0) {
                targetAcc.put("catchAllType", String.valueOf(type));
            }
            else {
                int typesf =  EdoPurchaseHelper.getCatchallTypeSf(sku);
                if (typesf != 0) {
                    targetAcc.put("catchAllTypeSf", String.valueOf(typesf));
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Looks the preference up by type as text. With a set id, the result comes from the nested
     * "_multipleSettings" map: for id "a", {"_multipleSettings":{"a":{...}}} returns the inner map
     * for "a", and an unknown id returns null. The whole doSettings is returned when no set id is
     * given, when "_multipleSettings" is absent, or when reading it throws.
     */
    protected HashMap<String, Object> getDoSettings(int type, String mutipleSetId) {
        String taskType = type+"";
        if (preferences!=null) {
            UserPreference uPref = preferences.get(taskType);
            if (uPref!=null) {
                if (!TextUtils.isEmpty(mutipleSetId)) {
                    try {
                        Object mPref = uPref.doSettings.get("_multipleSettings");
                        if (mPref!=null) {
                            return (HashMap<String, Object>)((HashMap<String, Object>)mPref).get(mutipleSetId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return uPref.doSettings;
            }
        }
        EdoLog.e(TAG, "doPreferences == null");
        return null;
    }


    /**
     * Needs preferences to exist, so loadPreferences, syncPreferences or reset must run first;
     * otherwise it only logs and returns false. Without a set id the whole doSettings is replaced.
     * With one, the map is stored under "_multipleSettings" and the other sets are kept.
     */
    protected boolean setDoSettings(int type, boolean enabled, HashMap<String, Object> doSettings, String mutipleSetId) {
        String taskType = type+"";
        boolean result = false;
        if (preferences==null) {
            EdoLog.e(TAG,"doPreferences == null");
        }
        else {
            UserPreference value = getPreference(taskType);
            if (value==null) {
                // enabled is used only when no preference of this type exists yet; an existing
                // preference keeps its own state.
                value = new UserPreference(type, enabled);
                value.doSettings = new HashMap<>();
            }
            if (TextUtils.isEmpty(mutipleSetId)) {
                value.doSettings = doSettings;
            }
            else {
                // Writes "id" into the caller's map before storing it, so the caller sees that key
                // too.
                doSettings.put("id", mutipleSetId);
                HashMap<String, Object> mSettings = (HashMap<String, Object>)value.doSettings.get("_multipleSettings");
                if (mSettings==null) {
                    mSettings = new HashMap<>();
                    value.doSettings.put("_multipleSettings", mSettings);
                }
                mSettings.put(mutipleSetId, doSettings);
            }
            value.locallyModifiedTime = System.currentTimeMillis()/1000;
            // setPreference sets locallyModifiedTime again and stores the entry, which marks it
            // for the next toJsonStringWithPref upload.
            setPreference(taskType, value);
            result = true;
        }
        return result;
    }


    /**
     * Fills only empty profile fields from fb_account. Callers must supply "tokenKey" and
     * "validatedId", which are read with toString. facebookAccount is updated only when it is
     * null, empty or in state -1, so an account in state 1 keeps its token.
     */
    public void syncFbInfo(HashMap<String, Object> fb_account) {
        if (firstName == null || firstName.length()==0) {
            firstName = fb_account.get("firstName") == null?"":fb_account.get("firstName").toString();
        }
        if (lastName == null || lastName.length()==0) {
            lastName = fb_account.get("lastName") == null?"":fb_account.get("lastName").toString();
        }
        if (gender == null || gender.length()==0) {
            gender = fb_account.get("gender") == null?"":fb_account.get("gender").toString();
        }
        if (email == null || email.length()==0) {
            email = fb_account.get("email") == null?"":fb_account.get("email").toString();
        }
        if (birthday == null || birthday.length()==0) {
            birthday = fb_account.get("birthday") == null?"":fb_account.get("birthday").toString();
        }

        isFacebookEnabled = "1";

        String token = fb_account.get("tokenKey").toString();
        String account = fb_account.get("validatedId").toString();

        boolean needUpdate = facebookAccount == null || facebookAccount.isEmpty();
        if (!needUpdate) {
            Object stateObj = facebookAccount.get("state");
            int state = 0;
            try {
                // A missing or unreadable state is caught and stays 0, so such an account is not
                // updated.
                state = Integer.parseInt(stateObj.toString());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            needUpdate = state == -1;
        }
        if (needUpdate) {
            if (facebookAccount == null) facebookAccount = new HashMap<String, Object>();
            facebookAccount.put("account", account);
            facebookAccount.put("accessToken", token);
            facebookAccount.put("state", String.valueOf(1));

        }
    }

    /**
     * Fills only empty profile fields, then adds a new googleAccount entry unless one under the
     * same key is connected. Any exception, including the one thrown when no key can be found, is
     * printed and nothing is stored.
     */
    public void syncGoogleInfo(HashMap<String, Object> gp_account) {
        if (firstName == null || firstName.length()==0) {
            firstName = gp_account.get("firstName") == null?"":gp_account.get("firstName").toString();
        }
        if (lastName == null || lastName.length()==0) {
            lastName = gp_account.get("lastName") == null?"":gp_account.get("lastName").toString();
        }
        if (gender == null || gender.length()==0) {
            gender = gp_account.get("gender") == null?"":gp_account.get("gender").toString();
        }
        if (email == null || email.length()==0) {
            email = gp_account.get("email") == null?"":gp_account.get("email").toString();

        }
        if (birthday == null || birthday.length()==0) {
            birthday = gp_account.get("birthday") == null?"":gp_account.get("birthday").toString();
        }

        // The entry key is "displayName", then "email", then "validatedId", whichever is first
        // non-null.
        Object account = gp_account.get("displayName");
        if (account == null) {
            account = gp_account.get("email");
        }
        if (account == null) {
            account = gp_account.get("validatedId");
        }
        try {

            if (!googleAccount.keySet().contains(account.toString())) { //not found
            }
            else {
                int state = getAccountState(googleAccount.get(account.toString()));
                EdoLog.e(TAG, "Already existed! account = "+ account.toString() + " state = " + state);
                if (isConnectedState(state)) {
                    return;
                }
            }
            // The new map replaces the old entry whole; no keys are carried over from it.
            HashMap<String, Object> mailAcct = new HashMap<String, Object>();

            Object token = gp_account.get("tokenKey");
            Object refreshToken = gp_account.get("refreshToken");
            if (token != null) {
                mailAcct.put("accessToken", token.toString());
            }
            if (refreshToken != null) {
                mailAcct.put("refreshToken", refreshToken.toString());
            }
            if (gp_account.containsKey("email")) {
                mailAcct.put("email", gp_account.get("email").toString());
            }
            mailAcct.put("state", String.valueOf(1));
            mailAcct.put("type", String.valueOf(21));
            mailAcct.put("default", String.valueOf(true));

            googleAccount.put(account.toString(), mailAcct);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike saveProfileImageUrl, this overwrites any stored "UserImageUrl" pref whenever the map
     * has "profileImageURL"; addGoogleInfo does the same.
     */
    public void addFbInfo(HashMap<String, Object> fbAuthInfo) {
        Object imageUrl = fbAuthInfo.get("profileImageURL");
        if (null != imageUrl)
            EdoUtilities.setPref("UserImageUrl", imageUrl.toString());
    }


    public void addGoogleInfo(HashMap<String, Object> value) {
        Object imageUrl = value.get("profileImageURL");
        if (null != imageUrl)
            EdoUtilities.setPref("UserImageUrl", imageUrl.toString());
    }

    /**
     * Writes the members without the surrounding braces, so callers add "{" and "}" and may append
     * more members after it. String fields go inside quotes, and a null field is
     * written as the text null inside quotes.
     */
    private void appendUserJson(StringBuilder sb, int appendType)
    {
        try
        {
            sb.append("\"userName\":\"").append(jsonText(userName)).append("\"");
            sb.append(",\"syteviaAccessToken\":\"").append(jsonText(syteviaAccessToken)).append("\"");
            sb.append(",\"email\":\"").append(jsonText(email)).append("\"");
            sb.append(",\"firstName\":\"").append(jsonText(firstName)).append("\"");
            sb.append(",\"lastName\":\"").append(jsonText(lastName)).append("\"");
            sb.append(",\"pushToken\":\"").append(jsonText(EdoUtilities.getPushToken())).append("\"");
            sb.append(",\"deviceId\":\"").append(jsonText(deviceId)).append("\"");

            sb.append(",\"fbId\":\"").append(jsonText(fbId)).append("\"");
            sb.append(",\"birthday\":\"").append(jsonText(birthday)).append("\"");
            sb.append(",\"fbAccessToken\":\"").append(jsonText(fbAccessToken)).append("\"");
            // A zero date is written as the constant 3000000000L. The value is quoted although it
            // is a number.
            sb.append(",\"fbExpirationDate\":\"").append(fbExpirationDate==0?3000000000L:fbExpirationDate).append("\"");
            sb.append(",\"gender\":\"").append(jsonText(gender)).append("\"");
            // Numbers and nested maps are appended without quotes. The maps go through
            // EdoUtilities.objToJsonString.
            sb.append(",\"sequenceId\":").append(sequenceId);
            sb.append(",\"regionMap\":").append(EdoUtilities.objToJsonString(regionMap));
            sb.append(",\"appPreferences\":").append(EdoUtilities.objToJsonString(appPreferences));
            // The local form adds accessType and writes every account map in full. The server form
            // leaves out accessType and filters each account map by its state.
            if (appendType==USER_DATA_FOR_LOCAL)
            {
                sb.append(",\"accessType\":").append(accessType);
                sb.append(",\"googleAccount\":").append(EdoUtilities.objToJsonString(googleAccount));
                sb.append(",\"yahooAccounts\":").append(EdoUtilities.objToJsonString(yahooAccounts));
                sb.append(",\"exchangeAccounts\":").append(EdoUtilities.objToJsonString(exchangeAccounts));
                sb.append(",\"imapAccounts\":").append(EdoUtilities.objToJsonString(imapAccounts));
                sb.append(",\"facebookAccount\":").append(EdoUtilities.objToJsonString(facebookAccount));
                sb.append(",\"twitterAccount\":").append(EdoUtilities.objToJsonString(twitterAccount));
                sb.append(",\"linkedInAccount\":").append(EdoUtilities.objToJsonString(linkedInAccount));
                sb.append(",\"evernoteAccount\":").append(EdoUtilities.objToJsonString(evernoteAccount));
                sb.append(",\"dropboxAccount\":").append(EdoUtilities.objToJsonString(dropboxAccount));
                sb.append(",\"boxAccount\":").append(EdoUtilities.objToJsonString(boxAccount));
                sb.append(",\"salesforceAccount\":").append(EdoUtilities.objToJsonString(salesforceAccount));
                sb.append(",\"instagramAccount\":").append(EdoUtilities.objToJsonString(instagramAccount));
            }
            else
            {
                sb.append(",\"googleAccount\":").append(getModifiedConnectionString(googleAccount));
                sb.append(",\"yahooAccounts\":").append(getModifiedConnectionString(yahooAccounts));
                sb.append(",\"exchangeAccounts\":").append(getModifiedConnectionString(exchangeAccounts));
                sb.append(",\"imapAccounts\":").append(getModifiedConnectionString(imapAccounts));
                sb.append(",\"facebookAccount\":").append(getModifiedAccoutString(facebookAccount));
                sb.append(",\"twitterAccount\":").append(getModifiedAccoutString(twitterAccount));
                sb.append(",\"linkedInAccount\":").append(getModifiedAccoutString(linkedInAccount));
                sb.append(",\"evernoteAccount\":").append(getModifiedAccoutString(evernoteAccount));
                sb.append(",\"dropboxAccount\":").append(getModifiedAccoutString(dropboxAccount));
                sb.append(",\"boxAccount\":").append(getModifiedAccoutString(boxAccount));
                sb.append(",\"salesforceAccount\":").append(getModifiedAccoutString(salesforceAccount));
                sb.append(",\"instagramAccount\":").append(getModifiedAccoutString(instagramAccount));
            }
            sb.append(",\"totalCompletedCount\":").append(totalCompletedCount);
            sb.append(",\"notificationsCount\":").append(notificationsCount);
            sb.append(",\"currentTaskId\":").append(currentTaskId);
            // Both getters change fields as they are called, so building JSON also refreshes
            // deviceList and geoLocation.
            sb.append(",\"deviceList\":").append(EdoUtilities.objToJsonString(getDeviceList()));
            sb.append(",\"geoLocation\":").append(EdoUtilities.objToJsonString(getGeoLocation()));
            // emails and languages are spliced in as raw JSON text.
            sb.append(",\"emails\":").append(emails);
            sb.append(",\"accountState\":").append(accountState);
            sb.append(",\"mobileNumber\":\"").append(jsonText(mobileNumber)).append("\"");
            sb.append(",\"isFacebookEnabled\":\"").append(isFacebookEnabled).append("\"");
            sb.append(",\"languages\":").append(languages);
            sb.append(",\"locale\":\"").append(locale).append("\"");
            sb.append(",\"isRunningForTheFirstTime\":\"").append(isRunningForTheFirstTime).append("\"");
            sb.append(",\"isICalEnabled\":\"").append(isICalEnabled).append("\"");
            sb.append(",\"cohortId\":").append(cohortId);
            sb.append(",\"createDate\":\"").append(createDate).append("\"");
            sb.append(",\"lastUpdateTime\":\"").append(lastUpdateTime).append("\"");
            sb.append(",\"paymentMethods\":").append(EdoUtilities.objToJsonString(paymentMethods));
        }
        catch (Exception ex)
        {
            // An exception stops the writing part way, leaving the members written so far. The
            // callers still add their closing text.
            ex.printStackTrace();
        }
    }
    /**
     * JsonStringEncoder.quoteAsString escapes quotes, backslashes and control characters, so a"b
     * becomes a\"b. String.valueOf turns null into the text null first.
     */
    private static String jsonText(String value)
    {
        return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
    }
    /**
     * The local form includes accessType and the full account maps, but no doPreferences.
     */
    public String toJsonString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        appendUserJson(sb, USER_DATA_FOR_LOCAL);
        sb.append("}");
        return sb.toString();
    }

    /**
     * The parameter hides the lastUpdateTime field. Only preferences modified strictly after it
     * are added to doPreferences, and the array is written even when empty. An exception leaves
     * the partial text built so far.
     */
    protected String toJsonStringWithPref(long lastUpdateTime) {
        StringBuilder sb = new StringBuilder();
        try
        {
            sb.append("{");
            appendUserJson(sb, USER_DATA_FOR_SERVER);
            sb.append(",\"doPreferences\":[");
            if (preferences!=null) {
                boolean firstPref = true;
                for(UserPreference uPref : preferences.values()) {
                    // The comparison is strict: with lastUpdateTime 1000, a preference modified at
                    // 1000 is left out and one at 1001 is sent. setPreference stores seconds, so
                    // the argument must use the same unit.
                    if (uPref.locallyModifiedTime > lastUpdateTime) {
                        if (firstPref) {
                            firstPref = false;
                        }
                        else {
                            sb.append(",");
                        }
                        sb.append(uPref.toJsonString());
                    }
                }
            }
            sb.append("]}");

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the live field, not a copy. Type 26 returns imapTempAccounts and 37 returns
     * hotmailAccounts, both rebuilt by splitImapAccounts. Types not listed here return null.
     */
    public HashMap<String,Object> getAccount(int type) {
        HashMap<String, Object> value = null;
        if (type == 2) {
            value = facebookAccount;
        }
        else if (type == 5) {
            value = twitterAccount;
        }
        else if (type == 14) {
            value = linkedInAccount;
        }
        else if (type == 25) {
            value = evernoteAccount;
        }
        else if (type == 15) {
            value = dropboxAccount;
        }
        else if (type == 29) {
            value = boxAccount;
        }
        else if (type == 21) {
            value = googleAccount;
        }
        else if (type == 13) {
            value = yahooAccounts;
        }
        else if (type == 24) {
            value = exchangeAccounts;
        }
        else if (type == 26) {
            value = imapTempAccounts;
        }
        else if (type == 30) {
            value = salesforceAccount;
        }
        else if (type == 36) {
            value = instagramAccount;
        }
        else if (type == 37) {
            value = hotmailAccounts;
        }
        return value;
    }

    /**
     * Collects every account whose state is -1: single accounts first, in a fixed order, then the
     * email groups. Single accounts use the provider name as both key and display name.
     */
    public List<AccountKeyInfo> getInvalidAccount() {
        int state = -3;
        List<AccountKeyInfo> result = new ArrayList<AccountKeyInfo>();
        AccountKeyInfo info;
        state = getAccountState(facebookAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 2;
            info.displayName = "Facebook";
            info.key = "Facebook";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(twitterAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 5;
            info.displayName = "Twitter";
            info.key = "Twitter";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(linkedInAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 14;
            info.displayName = "LinkedIn";
            info.key = "LinkedIn";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(evernoteAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 25;
            info.displayName = "Evernote";
            info.key = "Evernote";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(dropboxAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 15;
            info.displayName = "Dropbox";
            info.key = "Dropbox";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(boxAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 29;
            info.displayName = "Box";
            info.key = "Box";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(salesforceAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 30;
            info.displayName = "SalesForce";
            info.key = "SalesForce";
            info.state = state;
            result.add(info);
        }
        state = getAccountState(instagramAccount);
        if (state == -1) {
            info = new AccountKeyInfo();
            info.type = 36;
            info.displayName = "Instagram";
            info.key = "Instagram";
            info.state = state;
            result.add(info);
        }
        // Each group list is added after the single accounts, so group entries follow them in the
        // result.
        ArrayList<AccountKeyInfo> info_list = getInvalidAccountsOfType(googleAccount, 21);
        if (info_list.size() > 0) {
            result.addAll(info_list);
        }
        info_list = getInvalidAccountsOfType(yahooAccounts, 13);
        if (info_list.size() > 0) {
            result.addAll(info_list);
        }
        info_list = getInvalidAccountsOfType(exchangeAccounts, 24);
        if (info_list.size() > 0) {
            result.addAll(info_list);
        }
        // Passing imapAccounts with type 26 makes getInvalidAccountsOfType read each entry's own
        // "type". Hotmail entries are then reported as 37 and entries of type 27 are left out.
        info_list = getInvalidAccountsOfType(imapAccounts, 26);
        if (info_list.size() > 0) {
            result.addAll(info_list);
        }


        return result;
    }

    /**
     * Lists entries in state -1 for one group map. target must not be null because its key set is
     * walked directly.
     */
    private ArrayList<AccountKeyInfo> getInvalidAccountsOfType(HashMap<String, Object> target, int type) {
        ArrayList<AccountKeyInfo> result = new ArrayList<AccountKeyInfo>();
        int state = -3;
        AccountKeyInfo info;
        for(String key : target.keySet()) {
            HashMap<String, Object> account = (HashMap<String, Object>)target.get(key);
            int realType = type;
            // imap-based groups hold several providers; the stored type tells them apart
            if (type == 26 || type == 27 || type == 37) {
                realType = Integer.parseInt(account.get("type").toString());
            }
            // Entries of type 27 are skipped whatever their state.
            if (realType == 27) {
                continue;
            }

            state = getAccountState(account);
            if (state == -1) {
                info = new AccountKeyInfo();
                info.type = realType;
                info.displayName = (String)account.get("accountDisplayName");
                if (TextUtils.isEmpty(info.displayName)) {
                    info.displayName = AccountUtils.getProviderName(realType);
                }
                info.key = key;
                info.state = state;
                result.add(info);
            }
        }
        return result;
    }

    /*
        Returns the number of connected accounts in the upper bits (shifted by 8)
        plus the number of accounts in the -1 state in the low bits.
     */
    public int getConnectionState(int type) {
        int accountCount = 0;
        int connectCount = 1;
        int state = -3;
        if (type == 2
                || type == 5
                || type == 14
                || type == 25
                || type == 15
                || type == 29
                || type == 30
                || type == 36) {
            HashMap<String, Object> account = null;
            if (type == 2) {
                account = facebookAccount;
            }
            else if (type == 5) {
                account = twitterAccount;
            }
            else if (type == 14) {
                account = linkedInAccount;
            }
            else if (type == 25) {
                account = evernoteAccount;
            }
            else if (type == 15) {
                account = dropboxAccount;
            }
            else if (type == 29) {
                account = boxAccount;
            }
            else if (type == 30) {
                account = salesforceAccount;
            }
            else if (type == 36) {
                account = instagramAccount;
            }
            // For a single account, a connected state gives 1 << 8 = 256. State -1 gives 0
            // connected and 1 invalid, so 1, and state 3 gives 0.
            state = getAccountState(account);
            if (isConnectedState(state)) {
                connectCount = 1;
            }
            else {
                connectCount = 0;
                accountCount = state == -1 ? 1:0;
            }
        }
        else if (type == 21
                || type == 13
                || type == 24
                || type == 26
                || type == 37
                || type == 31
                ) {
            HashMap<String, Object> accountGroup = null;
            if (type == 21) {
                accountGroup = googleAccount;
            }
            else if (type == 13) {
                accountGroup = yahooAccounts;
            }
            else if (type == 24) {
                accountGroup = exchangeAccounts;
            }
            else if (type == 26) {
                accountGroup = imapTempAccounts;
            }
            else if (type == 37) {
                accountGroup = hotmailAccounts;
            }
            // For a group with two connected entries and one in state -1, the result is (2 << 8) +
            // 1 = 513. Type 31, and a group that is null, leaves the group empty and gives 0.
            connectCount = 0;
            Collection<String> accounts = accountGroup == null ? new ArrayList<String>() : accountGroup.keySet();
            for(String account:accounts) {
                state = getAccountState(accountGroup.get(account));
                if (isConnectedState(state)) {
                    ++connectCount;
                }
                else if (state == -1) {
                    ++accountCount;
                }
            }
        }
        return (connectCount << 8) + accountCount;
    }

    /**
     * The type must be 21, 13, 24, 26 or 37; the group chosen is read without a null check. It
     * uses the same group choice as getConnectionState and counts only entries in state 0, 1 or 2.
     */
    protected int getEmailConnCount(int type) {
        HashMap<String, Object> accountGroup = null;
        if (type == 21) {
            accountGroup = googleAccount;
        }
        else if (type == 13) {
            accountGroup = yahooAccounts;
        }
        else if (type == 24) {
            accountGroup = exchangeAccounts;
        }
        else if (type == 26) {
            accountGroup = imapTempAccounts;
        }
        else if (type == 37) {
            accountGroup = hotmailAccounts;
        }

        int state;
        int connCount = 0;
        Collection<String> accounts = accountGroup.keySet();
        for(String account:accounts) {
            state = getAccountState(accountGroup.get(account));
            if (isConnectedState(state)) {
                ++connCount;
            }
        }
        return connCount;
    }


    /**
     * Handles only the single-account types. Any other type leaves account null, which
     * getAccountState turns into -3, so the result is false.
     */
    public boolean isConnected(int type) {
        HashMap<String, Object> account = null;
        if (type == 2) {
            account = facebookAccount;
        }
        else if (type == 5) {
            account = twitterAccount;
        }
        else if (type == 14) {
            account = linkedInAccount;
        }
        else if (type == 25) {
            account = evernoteAccount;
        }
        else if (type == 15) {
            account = dropboxAccount;
        }
        else if (type == 29) {
            account = boxAccount;
        }
        else if (type == 30) {
            account = salesforceAccount;
        }
        else if (type == 36) {
            account = instagramAccount;
        }
        return isConnectedState(getAccountState(account));
    }


    /**
     * Reads "state" as an integer from its text form: "2" gives 2. A null, a value that is not a
     * HashMap, a missing "state" or unreadable text such as "abc" gives -3.
     */
    private static int getAccountState(Object accountObj) {
        int state = -3;
        if (accountObj != null && accountObj instanceof HashMap) {
                HashMap<String, Object> account = (HashMap<String, Object>)accountObj;
                Object stateO = account.get("state");
                if (stateO!=null) {
                    try {
                        state = Integer.parseInt(stateO.toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
        }
        return state;
    }

    /**
     * States 0, 1 and 2 count as connected; -1, 3, -3 and every other value do not.
     */
    public static boolean isConnectedState(int state) {
        if (state != 1 && state != 0 && state != 2) {
            return false;
        }
        return true;
    }

    /**
     * Maps account states onto three values: connected states 0, 1 and 2 give 1, state -1 gives 3,
     * and everything else, such as 3 or -3, gives 2.
     */
    public static int acctToConnState(int accountState) {
        if (isConnectedState(accountState)) {
            return 1;
        } else if(accountState == -1) {
            return 3;
        }
        return 2;
    }

    /**
     * Keeps entries whose state is neither 0 nor -1; entries with no state (-3) are kept. For
     * example {a: "1", b: "0", c: "-1"} becomes {a}. A null or empty group gives "{}".
     */
    public static String getModifiedConnectionString(HashMap<String, Object> emailAcct) {
        if (emailAcct != null && emailAcct.size() != 0) {
            HashMap<String, HashMap<String, Object>> newAcct = new HashMap<String, HashMap<String, Object>>();
            int state;
            for(String key : emailAcct.keySet()) {
                HashMap<String, Object> account = (HashMap<String, Object>)emailAcct.get(key);
                state = getAccountState(account);
                if (state != 0 && state != -1) {
                    newAcct.put(key, account);
                }
            }
            return EdoUtilities.objToJsonString(newAcct);
        }
        return "{}";
    }

    /**
     * A single account in state 0 is sent as "{}"; any other state, including -1, sends the whole
     * map. A null or empty map also gives "{}".
     */
    public static String getModifiedAccoutString(HashMap<String, Object> emailAcct) {
        if (emailAcct != null && emailAcct.size() != 0) {
            int state = getAccountState(emailAcct);
            if (state != 0) {
                return EdoUtilities.objToJsonString(emailAcct);
            }
            else {
                return "{}";
            }
        }
        return "{}";
    }

    /**
     * Returns the "accessToken" value as text, or null when facebookAccount or the key is missing.
     */
    protected String getFbAccessToken() {
        String result = null;
        if(facebookAccount != null) {
            Object value = facebookAccount.get("accessToken");
            if (value != null) {
                result = value.toString();
            }
        }
        return result;
    }

    protected String getFbPermissions() {
        String result = null;
        if(facebookAccount != null) {
            Object value = facebookAccount.get("permissions");
            if (value != null) {
                result = value.toString();
            }
        }
        return result;
    }

    /**
     * Does nothing when facebookAccount or permissions is null.
     */
    protected void updateFbPermissions(String permissions) {
        if(facebookAccount != null && permissions != null) {
            facebookAccount.put("permissions",permissions);
        }
    }

    /**
     * Joins the region's latitude and longitude with a comma: 1.5 and 2.5 give "1.5,2.5", and a
     * missing value appears as the text null. regionMap must be non-null, as loadFromObj and reset
     * make it.
     */
    protected String getLatLng(String key) {
        Object obj = regionMap.get(key);
        if (obj != null && obj instanceof HashMap) {
            HashMap<String,Object> map = (HashMap<String,Object>)obj;
            Object lat = map.get("latitude");
            Object lng = map.get("longitude");
            return lat +","+lng;
        }
        return null;
    }

    /**
     * Copies latitude, longitude and address as text, leaving a field unset when its key is
     * missing. Returns null when the key is absent or its value is not a HashMap.
     */
    protected EdoLocationManager.EdoLocation getEdoLoc(String key) {
        Object obj = regionMap.get(key);
        if (obj != null && obj instanceof HashMap) {
            EdoLocationManager.EdoLocation loc = new EdoLocationManager.EdoLocation();
            HashMap<String,Object> map = (HashMap<String,Object>)obj;
            Object lat = map.get("latitude");
            Object lng = map.get("longitude");
            Object addr = map.get("address");
            if (lat!=null) {
                loc.latitude = lat.toString();
            }
            if (lng!=null) {
                loc.longitude = lng.toString();
            }
            if (addr!=null) {
                loc.address = addr.toString();
            }
            return loc;
        }
        return null;
    }

    /**
     * Only types 2 and 25 are looked up; other types return null.
     */
    public String getAccountId(int type, String name) {
        String account = null;

        HashMap<String, Object> accountObj = null;
        if (type == 2) {
            accountObj = facebookAccount;
        }
        else if (type == 25) {
            accountObj = evernoteAccount;
        }

        if (accountObj != null && accountObj.containsKey("account")) {
            account = accountObj.get("account").toString();
        }
        return account;
    }

    /**
     * Searches googleAccount, yahooAccounts, imapAccounts, exchangeAccounts and hotmailAccounts in
     * that order and returns the first match. Hotmail entries also live in imapAccounts, so they
     * are found there first. Each searched map must be non-null.
     */
    protected Map<String, Object> getEmailAccountById(String identifier) {
        Map<String, Object> account = (Map<String, Object>)(googleAccount.get(identifier));
        if (account == null) {
            //a different type of account
            account = (Map<String, Object>)(yahooAccounts.get(identifier));
            if (account == null) {
                account = (Map<String, Object>)(imapAccounts.get(identifier));
                if (account == null) {
                    account = (Map<String, Object>)(exchangeAccounts.get(identifier));
                    if (account == null) {
                        account = (Map<String, Object>)(hotmailAccounts.get(identifier));
                        if (account == null) {
                            account = null;
                        }
                    }
                }
            }
        }
        return account;
    }

    /**
     * Saves the image URL only when no "UserImageUrl" pref is stored yet, so the first linked
     * account that supplies one keeps it.
     */
    private void saveProfileImageUrl(HashMap<String, Object> tokenInfo) {
        if(tokenInfo != null && TextUtils.isEmpty(EdoUtilities.getPref("UserImageUrl"))) {
            Object imageUrl = tokenInfo.get("profileImageURL");
            if (null != imageUrl) {
                EdoUtilities.setPref("UserImageUrl", imageUrl.toString());
            }
        }
    }

    /**
     * Starts three new maps on each call and sorts imapAccounts entries into them by their "type":
     * 37 goes to hotmailAccounts, 27 to iCloudAccounts, and any other number to imapTempAccounts.
     * An entry whose type is missing or not a number is printed and left out of all three.
     * imapAccounts must be non-null.
     */
    private void splitImapAccounts() {
        hotmailAccounts = new HashMap<String, Object>();
        iCloudAccounts = new HashMap<String, Object>();
        imapTempAccounts = new HashMap<String, Object>();
        for(String key : imapAccounts.keySet()) {
            try {
                HashMap<String, Object> account = (HashMap<String, Object>)imapAccounts.get(key);
                int type = Integer.parseInt(account.get("type").toString());
                if (type == 37) {
                    hotmailAccounts.put(key, account);
                }
                else if (type == 27) {
                    iCloudAccounts.put(key, account);
                }
                else {
                    imapTempAccounts.put(key, account);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
