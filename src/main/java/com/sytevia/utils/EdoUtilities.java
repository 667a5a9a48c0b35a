package com.sytevia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.androidquery.util.AQUtility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.android.gcm.GCMRegistrar;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: preferences, the shared Jackson mapper, device, screen
 * and app information, date text, URL building and ${var} substitution.
 *
 * Preferences live in three stores: the app store (emptied by clearPref), the account backup
 * store (kept across logout so the login screens can offer the last account; emptied only by
 * delAcctBackupPref(null)) and a store holding the per-install device id, which neither clears.
 * Every store is opened lazily from AQUtility's context, so they work before init is called.
 */
public final class EdoUtilities {
    private static final String TAG = "EdoUtilities";

    private static final String PREF_APP = "edoPrefs";
    private static final String PREF_ACCT_BACKUP = "edoAcctBackupPrefs";
    private static final String PREF_DEVICE = "edoDevicePrefs";
    private static final String KEY_DEVICE_ID = "deviceId";

    private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");

    // Server dates that are not plain numbers of seconds.
    private static final String[] SERVER_DATE_FORMATS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd"
    };

    // Null values are left out: readers test a key's presence (containsKey) and then use its text.
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    // Same settings, and ContentValues written as a map of their values.
    private static final ObjectMapper mapper2 = mapper.copy()
            .registerModule(new SimpleModule().addSerializer(ContentValues.class, new JsonSerializer<ContentValues>() {
                @Override
                public void serialize(ContentValues value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeStartObject();
                    for (Map.Entry<String, Object> entry : value.valueSet()) {
                        provider.defaultSerializeField(entry.getKey(), entry.getValue(), gen);
                    }
                    gen.writeEndObject();
                }
            }));

    private static Context appContext;

    private EdoUtilities() {
    }

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
        getDeviceId();
    }

    private static Context context() {
        return appContext != null ? appContext : AQUtility.getContext();
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getPref(String key) {
        return prefs(PREF_APP).getString(key, null);
    }

    public static void setPref(String key, String value) {
        prefs(PREF_APP).edit().putString(key, value).apply();
    }

    public static int getPrefInt(String key) {
        return prefs(PREF_APP).getInt(key, 0);
    }

    public static void setPrefInt(String key, int value) {
        prefs(PREF_APP).edit().putInt(key, value).apply();
    }

    public static long getPrefLong(String key) {
        return prefs(PREF_APP).getLong(key, 0);
    }

    public static void setPrefLong(String key, long value) {
        prefs(PREF_APP).edit().putLong(key, value).apply();
    }

    public static void removePref(String key) {
        prefs(PREF_APP).edit().remove(key).apply();
    }

    public static void clearPref() {
        prefs(PREF_APP).edit().clear().apply();
    }

    /**
     * Stores the int value plus one and returns the value before, 0 the first time.
     */
    public static int incrementValue(String key) {
        int value = getPrefInt(key);
        setPrefInt(key, value + 1);
        return value;
    }

    public static String getAcctBackupPref(String key) {
        return prefs(PREF_ACCT_BACKUP).getString(key, null);
    }

    public static void setAcctBackupPref(String key, String value) {
        prefs(PREF_ACCT_BACKUP).edit().putString(key, value).apply();
    }

    /**
     * A null key empties the whole account backup store.
     */
    public static void delAcctBackupPref(String key) {
        if (key == null) {
            prefs(PREF_ACCT_BACKUP).edit().clear().apply();
        } else {
            prefs(PREF_ACCT_BACKUP).edit().remove(key).apply();
        }
    }

    // ---------------------------------------------------------------- user and device

    public static boolean isLogined() {
        return !TextUtils.isEmpty(getPref("userName")) && !TextUtils.isEmpty(getPref("syteviaAccessToken"));
    }

    public static String getUserName() {
        return getPref("userName");
    }

    /**
     * Made once per install and kept in its own store, so logout and account deletion keep it.
     */
    public static synchronized String getDeviceId() {
        SharedPreferences sp = prefs(PREF_DEVICE);
        String deviceId = sp.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * GCM registration id, "" when the device is not registered.
     */
    public static String getPushToken() {
        String token = GCMRegistrar.getRegistrationId(context());
        return token == null ? "" : token;
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getOSType() {
        return "Android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Galaxy S5 models (SM-G900...) get the free premium trial.
     */
    public static boolean isFreeTrialModel() {
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.US).startsWith("SM-G900");
    }

    /**
     * Language and country, e.g. "en_US".
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static String getTimezoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Current offset of the default zone from UTC, e.g. "GMT+08:00" or "GMT-05:00".
     */
    public static String getTimezone() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    /**
     * Device description for the card pages, escaped to sit inside a single-quoted JavaScript
     * string like the other values the engine passes to edo.load*('...').
     */
    public static String getDeviceInfoStr() {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("deviceId", getDeviceId());
        info.put("deviceType", getDeviceType());
        info.put("osType", getOSType());
        info.put("osVersion", getOSVersion());
        info.put("appVersion", getAppVersion());
        info.put("appVersionName", getAppVersionName());
        info.put("locale", getLocale());
        info.put("timeZone", getTimezone());
        info.put("timeZoneName", getTimezoneName());
        info.put("screenWidth", getScreenWidth(null));
        info.put("screenHeight", getScreenHeight(null));
        info.put("screenDip", getScreenDip(null));
        return StringEscapeUtils.escapeEcmaScript(objToJsonString(info));
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAppinstalled(String packageName) {
        try {
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isEvernoteInstalled() {
        return isAppinstalled("com.evernote");
    }

    // ---------------------------------------------------------------- screen

    private static DisplayMetrics displayMetrics(Context c) {
        return (c != null ? c : context()).getResources().getDisplayMetrics();
    }

    /**
     * Width in pixels; c may be null.
     */
    public static int getScreenWidth(Context c) {
        return displayMetrics(c).widthPixels;
    }

    public static int getScreenHeight(Context c) {
        return displayMetrics(c).heightPixels;
    }

    public static float getScreenDip(Context c) {
        return displayMetrics(c).density;
    }

    // ---------------------------------------------------------------- app

    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        Context c = context();
        return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
    }

    public static String getAppVersionName() {
        try {
            return packageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EdoLog.e(TAG, "getAppVersionName", e);
            return "";
        }
    }

    /**
     * The version code as text.
     */
    @SuppressWarnings("deprecation")
    public static String getAppVersion() {
        try {
            return String.valueOf(packageInfo().versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            EdoLog.e(TAG, "getAppVersion", e);
            return "";
        }
    }

    /**
     * Edition label taken from the last part of the package name, e.g. "Gear"; withVersion adds
     * the version name.
     */
    public static String getAppEdition(boolean withVersion) {
        String pkg = context().getPackageName();
        String edition = toUpperCaseFirstOne(pkg.substring(pkg.lastIndexOf('.') + 1));
        return withVersion ? edition + " " + getAppVersionName() : edition;
    }

    /**
     * Distribution channel from the manifest's application meta-data "CHANNEL", "" when absent.
     */
    public static String getChannelNo(Context c) {
        try {
            ApplicationInfo ai = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = ai.metaData == null ? null : ai.metaData.get("CHANNEL");
            return channel == null ? "" : channel.toString();
        } catch (PackageManager.NameNotFoundException e) {
            EdoLog.e(TAG, "getChannelNo", e);
            return "";
        }
    }

    /**
     * Resource id of the field name in an R class such as R.drawable, -1 when there is none.
     */
    public static int getResId(String name, Context c, Class<?> rClass) {
        try {
            Field field = rClass.getField(name);
            return field.getInt(null);
        } catch (Exception e) {
            EdoLog.w(TAG, "no resource " + rClass.getSimpleName() + "." + name);
            return -1;
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * Folder of the downloaded web bundle (mirrors assets/edong), null when it cannot be made.
     */
    public static File getHTMLFolder() {
        File folder = new File(context().getFilesDir(), "edong");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            EdoLog.e(TAG, "cannot create " + folder);
            return null;
        }
        return folder;
    }

    public static boolean isConfigExist() {
        return context().getFileStreamPath("edoConfigs.json").exists();
    }

    public static boolean isRecipeExist() {
        return context().getFileStreamPath("edoRecipes.json").exists();
    }

    // ---------------------------------------------------------------- JSON

    public static ObjectMapper jsonMapper() {
        return mapper;
    }

    /**
     * JSON text of o, null when it cannot be written.
     */
    public static String objToJsonString(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            EdoLog.e(TAG, "objToJsonString", e);
            return null;
        }
    }

    /**
     * Like objToJsonString, and also writes ContentValues (e.g. lists of contact rows) as maps.
     */
    public static String objToJsonString2(Object o) {
        try {
            return mapper2.writeValueAsString(o);
        } catch (Exception e) {
            EdoLog.e(TAG, "objToJsonString2", e);
            return null;
        }
    }

    /**
     * Text of a node, "" for a missing or null node.
     */
    public static String getJsonString(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return "";
        }
        return node.asText();
    }

    // ---------------------------------------------------------------- strings

    /**
     * Replaces every ${name} in body with the payload value of name. A name without a value
     * stays as it is, or makes the result null when skipIfNotFound is set.
     */
    public static String substituteVar(String body, Map<String, Object> payload, boolean skipIfNotFound) {
        Matcher m = VAR_PATTERN.matcher(body);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object value = payload == null ? null : payload.get(m.group(1));
            if (value == null) {
                if (skipIfNotFound) {
                    return null;
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
            } else {
                m.appendReplacement(sb, Matcher.quoteReplacement(value.toString()));
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The name inside the first ${...} of s, null when there is none.
     */
    public static String extractVar(String s) {
        Matcher m = VAR_PATTERN.matcher(s);
        return m.find() ? m.group(1) : null;
    }

    public static boolean isStringEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean checkEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static String toUpperCaseFirstOne(String s) {
        if (TextUtils.isEmpty(s) || Character.isUpperCase(s.charAt(0))) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static boolean isChinese(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    public static boolean isArabic(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.ARABIC;
    }

    /**
     * Upper-case hex of the bytes, "" for null.
     */
    public static String bytes2HexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02X", x & 0xff));
        }
        return sb.toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String Md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return bytes2HexString(digest).toLowerCase(Locale.US);
        } catch (Exception e) {
            EdoLog.e(TAG, "Md5", e);
            return null;
        }
    }

    // ---------------------------------------------------------------- URLs

    /**
     * URL-encoded "a=b&c=d" of the map.
     */
    public static String buildParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * base + path, with the params as query string.
     */
    public static String buildUrl(String base, String path, Map<String, String> params) {
        String url = base + path;
        try {
            String query = buildParamsString(params);
            if (query.length() > 0) {
                url = url + "?" + query;
            }
        } catch (UnsupportedEncodingException e) {
            EdoLog.e(TAG, "buildUrl", e);
        }
        return url;
    }

    /**
     * As buildUrl(base, path, params), with deviceId added as the "deviceId" parameter.
     */
    public static String buildUrl(String base, String path, String deviceId, Map<String, String> params) {
        Map<String, String> all = new HashMap<String, String>(params);
        all.put("deviceId", deviceId);
        return buildUrl(base, path, all);
    }

    // ---------------------------------------------------------------- dates

    /**
     * Epoch seconds of a server date: plain seconds ("1700000000") or a date text such as
     * "2014-05-01T10:00:00Z" or "2014-05-01 10:00:00". "", null, "null" (a JSON null's text) and
     * unreadable text give 0.
     */
    public static long stringToDateLong(String s) {
        if (TextUtils.isEmpty(s) || "null".equals(s)) {
            return 0;
        }
        s = s.trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            // not a number
        }
        for (String format : SERVER_DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return sdf.parse(s).getTime() / 1000;
            } catch (ParseException e) {
                // try the next format
            }
        }
        EdoLog.w(TAG, "unreadable date: " + s);
        return 0;
    }

    /**
     * Epoch ms of a local date ("2014-05-01") and time ("10:30" or "10:30:00") in the named zone
     * (the default zone when tzName is empty or "null"); 0 when they cannot be read.
     */
    public static long getTimeLong(String date, String time, String tzName) {
        TimeZone tz = (TextUtils.isEmpty(tzName) || "null".equals(tzName)) ? TimeZone.getDefault() : TimeZone.getTimeZone(tzName);
        String text = date + " " + time;
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        for (String format : formats) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(tz);
            try {
                return sdf.parse(text).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        EdoLog.w(TAG, "unreadable time: " + text + " " + tzName);
        return 0;
    }

    /**
     * Text of timeMs seen from refMs: fmt "d" the day ("Today", "Tomorrow", "Yesterday" or e.g.
     * "Mon, May 5"), "h" the time of day (e.g. "3:30 PM"), "t" both. Null when timeMs is not set.
     */
    public static String getTimeString(long timeMs, long refMs, String fmt) {
        if (timeMs <= 0) {
            return null;
        }
        String day = dayString(timeMs, refMs);
        String hour = new SimpleDateFormat(getTinyDateFormat(), Locale.US).format(new Date(timeMs));
        if ("d".equals(fmt)) {
            return day;
        } else if ("h".equals(fmt)) {
            return hour;
        }
        return day + " " + hour;
    }

    private static String dayString(long timeMs, long refMs) {
        long days = Math.round((startOfDay(timeMs) - startOfDay(refMs)) / 86400000.0);
        if (days == 0) {
            return "Today";
        } else if (days == 1) {
            return "Tomorrow";
        } else if (days == -1) {
            return "Yesterday";
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMs);
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(refMs);
        String pattern = time.get(Calendar.YEAR) == ref.get(Calendar.YEAR) ? "EEE, MMM d" : "EEE, MMM d, yyyy";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMs));
    }

    private static long startOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Date and time pattern, e.g. "Mon, May 5, 2014 3:30 PM" (hour24: "Mon, May 5, 2014 15:30").
     */
    public static String getLongDateFormat(boolean hour24) {
        return hour24 ? "EEE, MMM d, yyyy HH:mm" : "EEE, MMM d, yyyy h:mm a";
    }

    /**
     * Time of day pattern, e.g. "3:30 PM".
     */
    public static String getTinyDateFormat() {
        return "h:mm a";
    }

    /**
     * Compact local date and time, e.g. "20140505153000", for file names.
     */
    public static String dateShortString(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ms));
    }
}
