/*
 * Keeps the single in-process user record and is the entry point other code uses to read and
 * change it. The first getInstance call builds a User, loads it from the app's edoUser.json file
 * and then loads its preferences; later calls return that same object. Most methods pass straight
 * through to the User, while this class adds disk persistence, region and preference helpers, and
 * a cache of per-type connection states held in a SparseIntArray. That cache is rebuilt after each
 * load or sync, and per type after an account is added or removed, so getConnectionState and
 * isConnected see values from the last refresh, not live User data.
 */
package com.sytevia.account;

import android.accounts.Account;
import android.util.SparseIntArray;

import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UserManager {

    public static String TAG = "EdoUser";
    private static UserManager instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance. The User must exist
     * before loadUserFile fills it, and the file is read before the preferences, which are then
     * loaded onto the same User.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
            instance.currentUser = new User();
            instance.loadUserFile();
            instance.loadPreferences();
        }
        return instance;
    }

    /**
     * Merges server JSON into the user, then rebuilds the whole connection-state cache so it
     * reflects any accounts the node changed; the result is the User's own success flag.
     */
    public boolean syncUser(JsonNode node) {
        EdoLog.i(TAG, "syncUser");
        boolean ret = currentUser.syncFromObj(node);
        updateConnectionState();
        return ret;
    }

    public User user() {
        return currentUser;
    }

    /**
     * Set once in getInstance and never replaced in this class; reset clears its content instead
     * of swapping the object.
     */
    private User currentUser = null;
    /**
     * Returns true only when edoUser.json exists, parses and the User accepts it. A missing file,
     * or any parse or load exception, falls through to a reset: the user is cleared, three stored
     * preference values are removed, newGeneratedUser is raised and false is returned. On the
     * exception path the user file is also deleted first, so the same bad file is not read again
     * on the next start.
     */
    private boolean loadUserFile(){
        boolean ret = false;
        File userFile = AQUtility.getContext().getFileStreamPath("edoUser.json");
        boolean needReset=false;
        if (!userFile.exists()) {
            needReset = true;
        } else {

            try {
                JsonNode jsonObject= EdoUtilities.jsonMapper().readTree(userFile);
                ret = currentUser.loadFromObj(jsonObject);
                updateConnectionState();
            } catch (Exception e) {
                e.printStackTrace();
                currentUser.delUserFile();
                needReset=true;
            }
        }

        if(needReset){
            currentUser.reset();
            EdoUtilities.removePref("staleTime-102");
            EdoUtilities.removePref("userName");
            EdoUtilities.removePref("syteviaAccessToken");
            newGeneratedUser=true;
            ret = false;
        }

        return ret;
    }

    private boolean loadPreferences(){

        return currentUser.loadPreferences();

    }

    /**
     * Writes the user JSON as UTF-8, closes the file, then persists preferences; the returned flag
     * is the preference step's result. If opening or writing the file throws, preferences are not
     * written and false is returned.
     */
    public boolean persist() {
        boolean ret = false;
        File userFile = AQUtility.getContext().getFileStreamPath("edoUser.json");
        try {
            try (FileOutputStream fileOut = new FileOutputStream(userFile)) {
                String jsonStr = currentUser.toJsonString();
                fileOut.write(jsonStr.getBytes("utf-8"));
            }

            ret = currentUser.persistPreferences();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes only the user JSON and leaves preferences untouched; it returns false on both the
     * success and the exception path.
     */
    public boolean persistUser(){
        File userFile = AQUtility.getContext().getFileStreamPath("edoUser.json");
        try (FileOutputStream fileOut = new FileOutputStream(userFile)) {
            String jsonStr = currentUser.toJsonString();
            fileOut.write(jsonStr.getBytes("utf-8"));
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    public boolean persistPref(){
        return currentUser.persistPreferences();
    }

    /**
     * Deletes both the user and preference files, clears the in-memory user and empties the
     * connection cache, returning true whatever the deletes report. Until updateConnectionState or
     * updateConnState runs again, every type reads as 0, so getConnectionState gives 2 and
     * isConnected gives false.
     */
    public boolean reset(){

        File userFile = AQUtility.getContext().getFileStreamPath("edoUser.json");
        userFile.delete();
        File prefFile = AQUtility.getContext().getFileStreamPath("edoUserPreferences.json");
        prefFile.delete();

        currentUser.reset();
        newGeneratedUser=true;
        connectionStates.clear();

        return true;
    }


    /**
     * Static and shared across the process; set true when loadUserFile or reset produces a fresh
     * user, and nothing in this class sets it back to false.
     */
    public static boolean newGeneratedUser = false;
    /**
     * Builds the per-request map, holding only the user's access token under the key "eat".
     */
    public HashMap<String, Object> getInfoForHttpReq(){

        HashMap<String, Object> reqMap = new HashMap<String, Object>();

        reqMap.put("eat", currentUser.getSyteviaAccessToken());

        return reqMap;
    }



    /**
     * A user counts as logged in once the user name is non-null and non-empty.
     */
    public boolean isLogined(){
        String userName = currentUser.getUserName();
        return (userName != null && userName.length() > 0);
    }

    /**
     * True when there is no user, or when the user name equals the device id.
     */
    public boolean isTemporaryAccount(){

        return ( (currentUser == null) || (currentUser.getUserName().equals(EdoUtilities.getDeviceId()) ));
    }

    public String getAppPreference(String key){

        return currentUser.getAppPreference(key);

    }

    public void setAppPreference(String key, String value){
        currentUser.setAppPreference(key, value);
    }

    /**
     * Returns a shallow copy, so callers can add or remove keys without touching the user's map;
     * the values themselves are shared.
     */
    public HashMap<String,Object> getAppPreferences(){

        HashMap<String, Object> prefMap = new HashMap<String, Object>();
        prefMap.putAll(currentUser.appPreferences);
        return prefMap;

    }

    /**
     * Copies only the distance and temperature entries, and only those that are present; a null
     * preference map yields an empty result.
     */
    public HashMap<String,Object> getBasicAppPrefs(){

        HashMap<String, Object> prefMap = new HashMap<String, Object>();
        if (currentUser.appPreferences != null) {
            HashMap<String, Object> appPrefs = currentUser.appPreferences;
            if(appPrefs.containsKey("distance"))
                prefMap.put("distance", appPrefs.get("distance"));
            if(appPrefs.containsKey("temperature"))
                prefMap.put("temperature", appPrefs.get("temperature"));
        }
        return prefMap;

    }

    public String getFbAccessToken(){

        return currentUser.getFbAccessToken();
    }

    public String getFbPermissions() {return  currentUser.getFbPermissions();}

    public void updateFbPermissions(String permisssions) {
        currentUser.updateFbPermissions(permisssions);
    }
    /**
     * Rewrites the stored permission list without the given comma-separated entries; see
     * removeStringList for the matching rules.
     */
    public void removeFbPermissions(String permissions) {
        String oldPerms = getFbPermissions();
        String newPerms = removeStringList(oldPerms, permissions);
        updateFbPermissions(newPerms);
    }
    /**
     * Picks the account map by connection type, per the inline codes, and returns its accessToken
     * as text. Any other type, a missing map or a missing token gives null.
     */
    public String getAccessToken(int connectionType, String accountId){

        HashMap<String, Object> accountInfo = null;
        if (connectionType == 2)  //  2 - facebook
            accountInfo = currentUser.facebookAccount;
        else if (connectionType == 5) // 5 - twitter
            accountInfo = currentUser.twitterAccount;
        else if (connectionType == 14)  // 14 - linkedin
            accountInfo = currentUser.linkedInAccount;
        else if (connectionType == 36)   // 36 - instagram
            accountInfo = currentUser.instagramAccount;
        else if (connectionType == 25)  // 25 - evernote
            accountInfo = currentUser.evernoteAccount;

        Object accountToken = null;
        if (accountInfo != null) {
            accountToken = accountInfo.get("accessToken");
        }

        return (accountToken == null)?null:accountToken.toString();
    }

    /**
     * Same lookup as getAccessToken but for secretToken, and only types 5 and 14 are consulted;
     * every other type returns null.
     */
    public String getSecretToken(int connectionType, String accountId){

        HashMap<String, Object> accountInfo = null;
        if (connectionType == 5) // 5 - twitter
            accountInfo = currentUser.twitterAccount;
        else if (connectionType == 14)  // 14 - linkedin
            accountInfo = currentUser.linkedInAccount;

        Object accountToken = null;
        if (accountInfo != null) {
            accountToken = accountInfo.get("secretToken");
        }

        return (accountToken == null)?null:accountToken.toString();
    }


    public String getAccountId(int connectionType, String accountId){

        if (currentUser == null)
            return null;

        return currentUser.getAccountId(connectionType, accountId);

    }


    /**
     * Maps a numeric field code to a string: 1 to 4 return the name, mobile and email fields
     * directly, 5 and 6 read the address of the home or work region, and 7 and 8 stringify
     * createDate and cohortId. For 5 or 6, a missing region, a region that is not a HashMap, or a
     * null address all end up as "". Unknown codes, or no user, return null.
     */
    public String getUserInfo(int infoType){
        String ret = null;
        if(currentUser != null){
            if(infoType == 1)
                ret = currentUser.firstName;
            else if(infoType == 2)
                ret = currentUser.lastName;
            else if(infoType == 3)
                ret = currentUser.mobileNumber;
            else if(infoType == 4)
                ret = currentUser.email;
            else if(infoType == 5 || infoType == 6) {
                String locationKey = (infoType == 5)
                        ? "com.sytevia.location.home" : "com.sytevia.location.work";
                Object region = currentUser.regionMap.get(locationKey);
                if(region != null && region instanceof HashMap){
                    Object address = ((HashMap<String, Object>)region).get("address");
                    if(address != null){
                        ret = address.toString();
                    }
                }
                if (ret == null){
                   // Fall back to an empty string when no address is stored
                   ret = "";
                }
            }
            else if(infoType == 7)
                ret = String.valueOf(currentUser.createDate);
            else if(infoType == 8)
                ret = String.valueOf(currentUser.cohortId);
        }
        return ret;
    }

    /**
     * Uses the same codes as getUserInfo for 1 to 6 and stamps lastUpdateTime in seconds since the
     * epoch on each match. First and last names are also mirrored to the account backup
     * preferences. Codes outside 1 to 6 change nothing yet still return true; false comes only
     * from a region map that lacks all three location keys.
     */
    public boolean setUserInfo(int infoType , Object value){

        long curTimeSec = System.currentTimeMillis() / 1000;
        if(infoType == 1){
            currentUser.firstName = value.toString();
            EdoUtilities.setAcctBackupPref("firstName", currentUser.firstName);
            currentUser.lastUpdateTime=curTimeSec;
        }
        else if(infoType == 2){
            currentUser.lastName = value.toString();
            EdoUtilities.setAcctBackupPref("lastName", currentUser.lastName);
            currentUser.lastUpdateTime=curTimeSec;
        }
        else if(infoType == 3) {
            currentUser.mobileNumber = value.toString();
            currentUser.lastUpdateTime=curTimeSec;

        }
        else if(infoType == 4) {
            currentUser.email = value.toString();
            currentUser.lastUpdateTime=curTimeSec;

        }
        else if(infoType == 5 || infoType == 6) {
            // A null value stores an empty address at latitude "0" and longitude "0". Keys absent
            // from a non-null map become the text "null" through string concatenation; for
            // example, {address=Main St} stores latitude "null".
            String address="",latitude="0",longitude="0";
            if(value != null) {
                HashMap<String, Object> tmpVal=(HashMap<String, Object>) value;
                if(!tmpVal.containsKey("address") && !tmpVal.containsKey("latitude") && !tmpVal.containsKey("longitude")){
                    EdoLog.w(TAG, "should contain 'address', 'latitude' or 'longitude'");
                    return false;
                }
                address = "" + tmpVal.get("address");
                latitude = "" + tmpVal.get("latitude");
                longitude = "" + tmpVal.get("longitude");
            }
            String locationKey = (infoType == 5) ? "com.sytevia.location.home" : "com.sytevia.location.work";
            addRegion(locationKey, address, latitude, longitude);
            currentUser.lastUpdateTime=curTimeSec;
        }
        return true;
    }

    public String getEdoAccessToken(){

        return (currentUser !=null)? currentUser.getSyteviaAccessToken():"";
    }

    public void setEdoAccessToken(String syteviaAccessToken) {
        currentUser.setSyteviaAccessToken(syteviaAccessToken);
    }

    public String getUserName(){
        return (currentUser != null)? currentUser.getUserName():"";
    }
    public void setUserName(String userName){
        currentUser.setUserName(userName);
    }

    /**
     * Converts the numeric type to its string key. This overload goes straight to the User, so it
     * skips the account injection done by getPreference(String).
     */
    public UserPreference getPreference(int taskType) {

        return (currentUser != null)? currentUser.getPreference(String.valueOf(taskType)) :null;
    }

    public int getAccessType() {

        return (currentUser !=null)? currentUser.accessType:0;

    }

    public void setAccessType(int accessType) {
        currentUser.accessType = accessType;
    }

    public long getCreateTime() {

        return (currentUser != null)?currentUser.createDate:0;

    }

    public String getLatLng(String addrKey){

        return currentUser.getLatLng(addrKey);

    }

    public EdoLocationManager.EdoLocation getEdoLoc(String addrKey){

        return currentUser.getEdoLoc(addrKey);

    }

    public String getUserAsString() { return currentUser.toJsonString();}

    public String getUserWithPrefAsString(long timestamp){
        return currentUser.toJsonStringWithPref(timestamp);
    }

    public int getSequenceId(){
        return currentUser.sequenceId;
    }

    /**
     * For task type "10", the device's default contact account name and type are written into the
     * returned preference's doSettings, or removed when there is none, so those entries match the
     * default account at read time. Other types, or a missing preference, are returned as the User
     * gives them.
     */
    public UserPreference getPreference(String taskType) {

        UserPreference pref = currentUser.getPreference(taskType);
        if (String.valueOf(10).equals(taskType) && pref != null) {

            Account account = EdoContactHelper.getDefaultAccount();

            if (account != null) {
                pref.doSettings.put("accountName", account.name);
                pref.doSettings.put("accountType", account.type);
            } else {
                pref.doSettings.remove("accountName");
                pref.doSettings.remove("accountType");
            }
        }

        return pref;
    }

    public boolean setPreference(String doType, UserPreference up){

        return currentUser.setPreference(doType, up);
    }

    public HashMap<String, String> getGeoLocation() {

        return currentUser.getGeoLocation();

    }

    /**
     * Refreshes only this type's cached connection state after the User changes, keeping the cache
     * in step without a full rebuild.
     */
    public boolean addAccount(int connectionType, HashMap<String, Object> account){

        boolean bSucs = currentUser.addAccount(connectionType, account);
        updateConnState(connectionType);
        return bSucs;

    }

    /**
     * Unlike addAccount and delAccount, this does not refresh the connection-state cache.
     */
    public boolean updateAccount(int type, HashMap<String, Object> account) {
        return currentUser.updateAccount(type, account);
    }

    /**
     * Like addAccount, refreshes the cached state for just this type; retInfo is handed to the
     * User unchanged.
     */
    public boolean delAccount(int connectionType, String identifyKey, HashMap<String, Object> retInfo){

        boolean bSucs = currentUser.delAccount(connectionType, identifyKey, retInfo);
        updateConnState(connectionType);
        return bSucs;
    }

    public boolean markFlashback(HashMap<String, Object> account, String userName){
        return currentUser.markFlashback(account, userName);
    }

    public boolean markFlashback(String type, String userName){
        return currentUser.markFlashback(type, userName);
    }

    public HashMap<String, Object> getAccount(int type){
        return currentUser.getAccount(type);
    }

    public List<User.AccountKeyInfo> getInvalidAccount() {
        return currentUser.getInvalidAccount();
    }

    public void addFbInfo(HashMap<String, Object> fbInfo){

        currentUser.addFbInfo(fbInfo);
    }

    public void addGoogleInfo(HashMap<String, Object>  gplusInfo){

        currentUser.addGoogleInfo(gplusInfo);
    }

    public HashMap<String, Object> getDoSettings(int doType, String email){
        return currentUser.getDoSettings(doType, email);
    }

    /**
     * This overload always passes accountValid as false.
     */
    public boolean setDoSettings(int doType, HashMap<String, Object> doSettings, String email){
        return currentUser.setDoSettings(doType, false, doSettings, email);
    }

    public boolean setDoSettings(int doType, boolean accountValid, HashMap<String, Object> doSettings, String email){
        return currentUser.setDoSettings(doType, accountValid, doSettings, email);
    }

    /**
     * Creates or updates the stored preference for doType. enabled and locallyModifiedTime (in
     * seconds) are always overwritten. A non-null doSettings replaces the map and must be a
     * HashMap, while null keeps the existing map or supplies an empty one. Because the read goes
     * through getPreference(String), type 10 gets the default account entries before any
     * replacement.
     */
    public void setDoSettings(int doType, boolean accountValid, Object doSettings) {
        String doTypeStr = String.valueOf(doType);
        UserPreference pref = getPreference(doTypeStr);

        if (pref == null) {
            pref = new UserPreference(doType, accountValid);
        }
        pref.enabled = accountValid;
        pref.locallyModifiedTime = System.currentTimeMillis() / 1000;
        if (doSettings != null) {
            pref.doSettings = (HashMap<String, Object>) doSettings;
        } else if (pref.doSettings == null) {
            pref.doSettings = new HashMap<String, Object>();
        }

        setPreference(doTypeStr, pref);
    }

    /**
     * Stores a region as a new map holding the given coordinates and address, plus the current
     * time zone, zone name and update time in seconds. The region map is created if needed, and an
     * existing region with the same key is replaced.
     */
    public void addRegion(String regionKey, String address, String latitude, String longitude){

        HashMap<String, Object> region = new HashMap<String, Object>();
        region.put("latitude", latitude);
        region.put("longitude", longitude);
        region.put("address", address);
        region.put("timeZone", EdoUtilities.getTimezone());
        region.put("timeZoneName", EdoUtilities.getTimezoneName());
        region.put("lastUpdateTime", System.currentTimeMillis()/1000 );
        if(currentUser.regionMap == null)
            currentUser.regionMap = new HashMap<String, Object>();
        currentUser.regionMap.put(regionKey, region );

    }

    /**
     * Returns null when the map is missing, the key is absent, or the stored value is not a
     * HashMap.
     */
    public HashMap<String, Object> getRegion(String regionKey){
        if(currentUser.regionMap == null || !currentUser.regionMap.containsKey(regionKey))
            return null;
        Object region =  currentUser.regionMap.get(regionKey);
        if(region != null && region instanceof HashMap)
            return (HashMap<String, Object>) region;
        return null;
    }

    /**
     * Returns the User's own map, not a copy.
     */
    public HashMap<String, Object>  getPaymentMethods(){
        return currentUser.paymentMethods;
    }

    // Low byte: invalid count, second byte: valid count
    private SparseIntArray connectionStates = new SparseIntArray(20);

    /**
     * Decodes the packed flags for a type: any invalid count in the low byte wins and gives 3,
     * otherwise any valid count in the second byte gives 1, otherwise 2. A type never put reads as
     * 0 and so gives 2. Example: 0x0102 has an invalid count of 2, so it returns 3 even though one
     * account is valid; 256 (0x0100) gives 1.
     */
    public int getConnectionState(int connectionType) {
        int flags = connectionStates.get(connectionType);

        if ((flags & 0x000000FF) > 0) {
            return 3;
        } else if ((flags & 0x0000FF00) > 0) {
            return 1;
        } else {
            return 2;
        }

    }

    /**
     * True when the second byte holds a valid count above zero, regardless of any invalid count;
     * for example, 0x0101 counts as connected.
     */
    public boolean isConnected(int connectionType){
        return (((connectionStates.get(connectionType) & 0x0000FF00) >> 8) > 0);
    }
    /**
     * Adds the valid counts of types 21, 13, 24, 26 and 37. For example, 0x0200 for type 21 and
     * 0x0100 for type 13, with the rest at 0, give 3.
     */
    public int getEmailConnCount() {
        return ((connectionStates.get(21) & 0x0000FF00) >> 8)
                + ((connectionStates.get(13) & 0x0000FF00) >> 8)
                + ((connectionStates.get(24) & 0x0000FF00) >> 8)
                + ((connectionStates.get(26) & 0x0000FF00) >> 8)
                + ((connectionStates.get(37) & 0x0000FF00) >> 8);
    }
    /**
     * Rebuilds the cache from the User for thirteen types, then writes fixed values for six more
     * that do not come from the User. 256 encodes one valid account and no invalid one, so those
     * types read as state 1 and connected, while type 27 is pinned to 0 and reads as state 2.
     */
    public void updateConnectionState(){
        connectionStates.put(2, currentUser.getConnectionState(2));
        connectionStates.put(5, currentUser.getConnectionState(5));
        connectionStates.put(14, currentUser.getConnectionState(14));
        connectionStates.put(25, currentUser.getConnectionState(25));
        connectionStates.put(15, currentUser.getConnectionState(15));
        connectionStates.put(29, currentUser.getConnectionState(29));
        connectionStates.put(30, currentUser.getConnectionState(30));
        connectionStates.put(36, currentUser.getConnectionState(36));
        connectionStates.put(21, currentUser.getConnectionState(21));
        connectionStates.put(13, currentUser.getConnectionState(13));
        connectionStates.put(24, currentUser.getConnectionState(24));
        connectionStates.put(26, currentUser.getConnectionState(26));
        connectionStates.put(37, currentUser.getConnectionState(37));

        connectionStates.put(1, 256);
        connectionStates.put(10, 256);
        connectionStates.put(7, 256);
        connectionStates.put(12, 256);
        connectionStates.put(27, 0);
        connectionStates.put(999, 256);
    }

    public void updateConnState(int connectionType){
        connectionStates.put(connectionType, currentUser.getConnectionState(connectionType));
    }

    /**
     * Builds a flat snapshot of identity fields, plus three salesforce account values and two
     * values from the "salesforce" environment properties. Missing account values become "", while
     * missing properties are stored as null. When there is no user, the map is empty.
     */
    public HashMap<String, Object> getUserKeyInfo(){
        HashMap<String, Object> keyInfo = new HashMap<>();
        if(currentUser != null){
            keyInfo.put("userName", currentUser.getUserName());
            keyInfo.put("email", currentUser.email);
            keyInfo.put("firstName", currentUser.firstName);
            keyInfo.put("lastName", currentUser.lastName);
            keyInfo.put("lastUpdateTime", currentUser.lastUpdateTime);
            keyInfo.put("createDate", currentUser.createDate);
            keyInfo.put("accessType", currentUser.accessType);

            //salesforce info
            Object sfAccessToken = currentUser.salesforceAccount.get("accessToken");
            keyInfo.put("salesforceAccessToken", sfAccessToken == null ? "" : sfAccessToken.toString());
            Object sfInstanceUrl = currentUser.salesforceAccount.get("instance_url");
            keyInfo.put("salesforceInstanceUrl", sfInstanceUrl == null ? "" : sfInstanceUrl.toString());
            Object sfRefreshToken = currentUser.salesforceAccount.get("refreshToken");
            keyInfo.put("salesforceRefreshToken", sfRefreshToken == null ? "" : sfRefreshToken.toString());
            Properties props = EdoEnvironment.getProperties("salesforce");
            keyInfo.put("salesforceClientId", props.getProperty("salesforce.consumer_key"));
            keyInfo.put("salesforceClientSecret", props.getProperty("salesforce.consumer_secret"));

        }
        return keyInfo;
    }

    /**
     * Sets the "state" entry of each account map to the text "-1". For the four maps that hold
     * several accounts, only values that are themselves HashMaps are changed; other entries are
     * skipped.
     */
    public void expireAccounts(){
        String states =  String.valueOf(-1);
        if(currentUser.facebookAccount != null)
            currentUser.facebookAccount.put("state", states);

        currentUser.twitterAccount.put("state", states);
        currentUser.linkedInAccount.put("state", states);
        currentUser.evernoteAccount.put("state", states);
        currentUser.twitterAccount.put("state", states);
        currentUser.dropboxAccount.put("state", states);
        currentUser.boxAccount.put("state", states);
        currentUser.instagramAccount.put("state", states);

        if(currentUser.googleAccount != null){
            for(Object acctObj : currentUser.googleAccount.values()){
                if(acctObj instanceof HashMap)
                    ((HashMap<String, Object>) acctObj).put("state", states);
            }
        }
        if(currentUser.yahooAccounts != null){
            for(Object acctObj : currentUser.yahooAccounts.values()){
                if(acctObj instanceof HashMap)
                    ((HashMap<String, Object>) acctObj).put("state", states);
            }
        }

        if(currentUser.imapAccounts != null){
            for(Object acctObj : currentUser.imapAccounts.values()){
                if(acctObj instanceof HashMap)
                    ((HashMap<String, Object>) acctObj).put("state", states);
            }
        }

        if(currentUser.exchangeAccounts != null){
            for(Object acctObj : currentUser.exchangeAccounts.values()){
                if(acctObj instanceof HashMap)
                    ((HashMap<String, Object>) acctObj).put("state", states);
            }
        }

    }

    /**
     * Returns origStr without every comma-separated item that exactly equals an item of rmStr,
     * keeping the order of the rest. Matching has no trimming, so " b" does not remove "b".
     * Example: "a,b,c,b" minus "b,x" gives "a,c". A null or empty origStr gives "", and a null or
     * empty rmStr returns origStr unchanged.
     */
    public static String removeStringList(String origStr, String rmStr) {
        if (origStr == null || origStr.length() == 0) {
            return "";
        }
        if (rmStr == null || rmStr.length() == 0) {
            return origStr;
        }

        String[] origStrList = origStr.split(",");
        String[] rmStrList = rmStr.split(",");

        // noComma suppresses the separator before the first kept item, so removing the first item
        // leaves no leading comma.
        boolean noComma = true;
        StringBuilder sb = new StringBuilder();
        for (String perm : origStrList) {
            boolean needRemove = false;
            for (String rmPerm : rmStrList) {
                if (perm.equals(rmPerm)) {
                    needRemove = true;
                    break;
                }
            }
            if (!needRemove) {
                if (noComma) {
                    sb.append(perm);
                    noComma = false;
                }else {
                    sb.append(",").append(perm);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins with commas and no spaces, for example [a, b] gives "a,b"; a null or empty list gives
     * "".
     */
    public String joinStringList(List<String> strList) {
        StringBuilder sb = new StringBuilder();
        if (strList == null || strList.size() <= 0) {
            return sb.toString();
        }

        boolean noComma = true;
        for (String perm : strList) {
            if (noComma) {
                sb.append(perm);
                noComma = false;
            }else {
                sb.append(",").append(perm);
            }
        }
        return sb.toString();
    }

    // Used to get email account info
    public Map<String, Object> getEmailAccount(String accountEmail) {
        return currentUser.getEmailAccountById(accountEmail);
    }
}
