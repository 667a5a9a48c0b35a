package com.sytevia.webengine40;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.ui30.BusinessWebActivity;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.InviteFriendsWebActivity;
import com.sytevia.ui30.LinkedAccountsActivity;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.ProfileActivity;
import com.sytevia.ui30.RecipeDetailActivity;
import com.sytevia.ui30.RecipeListActivity;
import com.sytevia.ui30.RemindersActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.utils.EdoLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Routes the app's own links, sytevia://page?name=value…, to native screens; the query becomes the
 * screen's extras. Any other link is left to the caller (it stays in the WebView, or opens a browser).
 */
public class EdoRoutingHelper {

    public static final String TAG = "EdoRoutingHelper";
    public static final String SCHEME = "sytevia";

    private static final HashMap<String, Class<?>> PAGES = new HashMap<String, Class<?>>();

    static {
        PAGES.put("smartlist", SmartTaskActivity.class);
        PAGES.put("doits", RecipeListActivity.class);
        PAGES.put("doit", RecipeDetailActivity.class);
        PAGES.put("reminders", RemindersActivity.class);
        PAGES.put("accounts", LinkedAccountsActivity.class);
        PAGES.put("settings", AccountSettingsActivity.class);
        PAGES.put("profile", ProfileActivity.class);
        PAGES.put("premium", PremiumWebActivity.class);
        PAGES.put("business", BusinessWebActivity.class);
        PAGES.put("invite", InviteFriendsWebActivity.class);
        PAGES.put("web", EdoWebActivity.class);
    }

    /** True when the url is an app link and its screen was opened. */
    public static boolean process(FragmentActivity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return processSyteViaPage(activity, Uri.parse(url));
    }

    /** Opens the screen an app link names; "task" opens the task given by taskId and taskType. */
    public static boolean processSyteViaPage(Activity activity, Uri uri) {
        if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            return false;
        }
        String page = uri.getHost().toLowerCase(Locale.US);
        Intent intent;
        if ("task".equals(page)) {
            String taskId = uri.getQueryParameter("taskId");
            if (TextUtils.isEmpty(taskId)) {
                return false;
            }
            Object taskType = typedValue(uri.getQueryParameter("taskType"));
            intent = ActivityUtils.getIntent(activity, taskId, taskType instanceof Integer ? (Integer) taskType : 0);
        } else if (PAGES.containsKey(page)) {
            intent = new Intent(activity, PAGES.get(page));
        } else {
            EdoLog.w(TAG, "No screen for link:%s", uri);
            return false;
        }
        JSONObject params = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, typedValue(uri.getQueryParameter(name)));
            }
        } catch (Exception e) {
            EdoLog.e(TAG, "Bad link:%s %s", uri, e);
        }
        putExtra(intent, params);
        activity.startActivity(intent);
        return true;
    }

    /** Copies each JSON value into the intent with its own type (int, long, double, boolean, text). */
    public static void putExtra(Intent intent, JSONObject params) {
        if (params == null) {
            return;
        }
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = params.opt(key);
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Number) {
                intent.putExtra(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else if (value != null && value != JSONObject.NULL) {
                intent.putExtra(key, value.toString());
            }
        }
    }

    private static Object typedValue(String text) {
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.valueOf(text);
        }
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return text;
        }
    }
}
