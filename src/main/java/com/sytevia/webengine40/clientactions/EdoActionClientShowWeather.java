/*
 * Shows a weather page in the app's web activity, built from a bundled HTML template filled with
 * location and condition values. The static getIntent does the building. It takes lat and lng from
 * the parameters or falls back to the device location, reads the template from assets, and
 * substitutes the values. It returns an intent for EdoWebActivity, or null when no location or
 * template is available. executeInternal starts that intent and returns -13, or shows a no-GPS
 * alert and returns -1 when getIntent yields null.
 */
package com.sytevia.webengine40.clientactions;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

public class EdoActionClientShowWeather extends EdoBaseAction {


    @Override
    protected int executeInternal() {

        int result = -1;

        FragmentActivity activity = webHost.getHost();
        if (activity == null)
            return result;

        Intent intent = getIntent(activity, params, false);
        if (intent != null) {
            activity.startActivity(intent);
            result = -13;
        } else
            EdoDialogHelper.alert(activity, R.string.err_no_gps);

        return result;
    }

    public static Intent getIntent(Context context, HashMap<String, Object> params, boolean forceToBackSmartList) {
        UserManager um = UserManager.getInstance();
        String lat = null;
        String lng = null;
        String city = "";
        String state = "";
        String currTemp = "";
        String condition = "";
        String img = "";
        String showTomorrow = "0";

        if (params != null) {
            // Any value under unknown aborts at once with null, which leads executeInternal to
            // show the no-GPS alert.
            if (params.get("unknown") != null)
                return null;

            showTomorrow = params.get("showTomorrowWeather") != null ? (String) params.get("showTomorrowWeather") : "0";

            lat = (String) params.get("lat");
            lng = (String) params.get("lng");
        }

        // Both coordinates must come from the parameters; if either is missing, both are replaced
        // by the device location.
        if (lat == null || lng == null) {
            Location loc = EdoLocationManager.getInstance().getLocation();
            if (loc != null) {
                lat = "" + loc.getLatitude();
                lng = "" + loc.getLongitude();

                EdoLog.v("EdoClientAction", "Show weather at phone's GPS lat=" + lat + " lng=" + lng);
            }
        } else
            EdoLog.v("EdoClientAction", "Show weather at custom location lat=" + lat + " lng=" + lng);

        if (lat != null && lng != null) {
            // Inserted into the template and also, upper-cased after a degree sign, appended to
            // currTemp, so 21 with c gives 21°C.
            String tempUnit = um.getAppPreference("temperature");

            if (params != null) {
                city = (String) params.get("city");
                city = city == null ? "" : city;
                state = (String) params.get("state");
                state = state == null ? "" : state;

                currTemp = (String) params.get("currTemp");
                currTemp = currTemp == null ? "" : currTemp + "\u00B0" + tempUnit.toUpperCase(Locale.US);

                condition = (String) params.get("condition");
                condition = condition == null ? "" : condition;

                img = (String) params.get("icon");
                img = img == null ? "" : img;
            }

            AssetManager am = AQUtility.getContext().getAssets();
            InputStream in = null;
            try {
                in = am.open("htmls/weather/index.html");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A failed open leaves in null, and the intent is built only if non-null HTML comes
            // back here.
            String htmlString = EdoIOUtilities.readStream(in);
            EdoLog.v("EdoClientAction", "Loading htmlstring");

            if (htmlString != null) {
                // Each replaceFirst fills the next %@ placeholder in turn, so the template must
                // hold them in the order lat, lng, unit, city, state, temperature, condition,
                // icon, followed by one %d for the tomorrow flag. The values are HTML-encoded, so
                // any markup in them shows as plain text.
                htmlString = htmlString.replaceFirst("%@", htmlValue(lat))
                        .replaceFirst("%@", htmlValue(lng))
                        .replaceFirst("%@", htmlValue(tempUnit))
                        .replaceFirst("%@", htmlValue(city))
                        .replaceFirst("%@", htmlValue(state))
                        .replaceFirst("%@", htmlValue(currTemp))
                        .replaceFirst("%@", htmlValue(condition))
                        .replaceFirst("%@", htmlValue(img))
                        .replaceFirst("%d", htmlValue(showTomorrow));

                Intent intent2 = new Intent(context, EdoWebActivity.class);
                // The backToSmartList extra is added only when the caller passes true;
                // executeInternal passes false.
                if(forceToBackSmartList) {
                    intent2.putExtra("backToSmartList", true);
                }
                intent2.putExtra("title", "Weather");
                intent2.putExtra("progressBar", false);
                intent2.putExtra("url", "file:///android_asset/htmls/weather/");
                intent2.putExtra("htmlData", htmlString);
                intent2.putExtra("center", true);

                return intent2;
            } else
                EdoLog.d("EdoClientAction", "Error loading htmlstring");
        }

        EdoLog.w("EdoClientAction", "Unable to create weather activity");
        return null;
    }

    // HTML-encodes a value and prepares it as a literal regex replacement
    private static String htmlValue(String value) {
        // quoteReplacement is needed because replaceFirst treats $ and \ in a replacement as
        // special; without it, a value such as $5 would throw or substitute a group.
        return Matcher.quoteReplacement(TextUtils.htmlEncode(value));
    }

}
