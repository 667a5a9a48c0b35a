/*
 * Sends app analytics to Mixpanel and routes purchase results, error alarms and crash reports to
 * other services. The static mixpanel instance is set only by init, and every track or
 * super-property call dereferences it directly, so init must run before any of them; only
 * flushMixpanel tolerates a missing instance. Purchase-success paths record a Mixpanel event, then
 * a Facebook purchase and an AdWords conversion, using the plan name and price derived from the
 * SKU. logError posts a JSON alarm through AQuery, and checkAndReportCrashes registers a HockeyApp
 * listener that supplies user and device details.
 */
package com.sytevia.utils;

import android.content.Context;
import android.os.Bundle;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class EdoReporting {
    /**
     * Stays null until init runs; calls that track events or register properties before then throw
     * a NullPointerException.
     */
    private static MixpanelAPI mixpanel;
    /**
     * Held weakly so the logger can be garbage-collected between purchases; getFacebookLogger
     * builds a new one when the referent is gone.
     */
    private static WeakReference<AppEventsLogger> facebookLogger;

    public static class ReportItem {
        public String sku;
        public Double price;
        public String dispTitle;
    }

    /**
     * Registers "promo" as a super property right after obtaining the instance, so Mixpanel
     * attaches it to every event tracked afterwards. This call must come first, because
     * setSuperProperty uses mixpanel.
     */
    public static void init(Context context) {
        // MixpanelAPI.getInstance returns the library's shared instance for this token, so calling
        // init again does not create a second tracker.
        mixpanel = MixpanelAPI.getInstance(context, EdoEnvironment.getMixpanelToken());

        if (EdoUtilities.isFreeTrialModel()) {
            setSuperProperty("promo", "SmFt");
        } else {
            setSuperProperty("promo", "None");
        }
    }

    /**
     * Pushes queued events to the server now instead of waiting for the library's own batching. It
     * does nothing if init has not run.
     */
    public static void flushMixpanel() {
        if (mixpanel != null) {
            mixpanel.flush();
        }
    }
    
    /**
     * The marker preference is written before the event is tracked. For event "X" the key is
     * "EdoReporting_X", and while that preference stays set, later calls with "X" send nothing.
     */
    public static void logUniqueEvent(String event)
    {
    	String prefKey = "EdoReporting_" + event;
    	// each unique event should only be tracked once
    	if (EdoUtilities.getPref(prefKey) == null)
    	{
    		EdoUtilities.setPref(prefKey, "saved");
    		logEvent(event);
    	}
    }
    
    /**
     * Reads task.taskType directly, so a null task throws here before anything is logged.
     */
    public static void logEventForTask(String event, Task task) {
        int taskType = task.taskType;
        logEventForTaskType(event, taskType);
    }
    
    /**
     * The event name gets a "D_" prefix, and the recipe is looked up by the type's decimal string.
     * For example, event "Open" with type 5 becomes "D_Open", and doit is the recipe's reportName,
     * or its taskType() when reportName is null. If no recipe matches, doit is "Undefined".
     */
    public static void logEventForTaskType(String event, int taskType) {
        
        String eventName = "D_" + event;
        HashMap<String, String> map = new HashMap<String, String>();
        Recipe r = RecipeManager.getInstance().getRecipeByType(taskType + "");
        String doit = "Undefined";
        if(r!=null)
        	doit = (r.reportName!=null)?r.reportName:r.taskType();
        map.put("doit", doit);
        logEventWithParams(eventName, map);
    }
    
    /**
     * A null note is replaced by "na", so the "notes" property is always present.
     */
    public static void logEventWithNotes(String event, String notes) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (notes == null)
            notes = "na";
        map.put("notes", notes);
        logEventWithParams(event, map);
    }

    public static void logEvent(String event) {
        // Passes null properties, so the event carries only the registered super properties.
        mixpanel.track(event, null);
    }

    public static void logEventWithParams(String event, HashMap<String, String> params) {
        // Converts the map into a JSONObject, turning each key/value pair into one event property.
        mixpanel.track(event, new JSONObject(params));
    }

    public static void logEventWithParams(String event, JSONObject jsonParams) {
        mixpanel.track(event, jsonParams);
    }

    /**
     * Builds a one-key JSONObject and registers it; a JSONException is only printed, and the
     * property is then not registered. The debug line above goes through EdoLog.v, so it appears
     * only while EdoLog's level is ERROR.
     */
    public static void setSuperProperty(String key, String value) {
        EdoLog.v("EdoReporting", "Super property:" + key + " = " + value);
        JSONObject props;
        try {
            props = new JSONObject();
            props.put(key, value);
            mixpanel.registerSuperProperties(props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener fills each crash report with the contact from getUserInfo(4), the user name as
     * the user ID and the device ID as the description. onCrashesFound and shouldAutoUploadCrashes
     * both return true unconditionally.
     */
    public static void checkAndReportCrashes(Context context) {
        CrashManager.register(context, EdoEnvironment.getHockeyAppId(), new CrashManagerListener() {
            @Override
            public String getContact() {
                return UserManager.getInstance().getUserInfo(4);
            }

            @Override
            public String getUserID() {
                return UserManager.getInstance().getUserName();
            }

            @Override
            public String getDescription() {
                return EdoUtilities.getDeviceId();
            }

            @Override
            public boolean onCrashesFound() {
                return true;
            }

            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }
    
    /**
     * Shortcut that sends the alarm with type id "2001".
     */
    public static void logError(String errorName, String errorDetails)
    {
    	logError("2001", errorName, errorDetails);
    }
    
    /**
     * Builds a JSON body with id, a "name=details" message, the user name and the device ID. It
     * posts the body as a String request to the report URL plus "/misc/sendAlarm". Any exception,
     * including a JSONException or an unsupported encoding, is printed and swallowed, so callers
     * never see a failure.
     */
    public static void logError(String type, String errorName, String errorDetails)
    {
    	try
    	{
    		EdoAjaxCallback cb = new EdoAjaxCallback();
    		UserManager um = UserManager.getInstance();
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("id", type);
    		jsonObject.put("message", errorName + "=" + errorDetails);
    		jsonObject.put("userName", um.getUserName());
    		jsonObject.put("deviceId", EdoUtilities.getDeviceId());
    		AjaxCallback<String> r = (AjaxCallback<String>) cb.url(EdoEnvironment.getReportErrorURL() + "/misc/sendAlarm").type(String.class);
    		// Turns off the file and memory caches so each alarm really goes to the network, and
    		// turns off delivery of the callback on the UI thread.
    		r.fileCache(false).memCache(false).uiCallback(false);
    		// AQuery's "%entity" parameter supplies the raw request body, here the UTF-8 JSON
    		// text, instead of form fields.
    		cb.param("%entity", new StringEntity(jsonObject.toString(), "UTF-8"));
    		EdoAQuery aq = new EdoAQuery(AQUtility.getContext());
    		aq.ajax(cb);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Tracks "G_App_Open" through Mixpanel, so init must already have run; it then tells the
     * Facebook SDK that the app was activated.
     */
    public static void logStartSession(Context ctx)
    {
        logEvent("G_App_Open");
        AppEventsLogger.activateApp(ctx);
    }

    public static void logEndSession(Context ctx)
    {
    }

    /**
     * Maps a purchase SKU to the plan label used in analytics. The comparisons call equals on the
     * literal, so a null or unknown SKU simply returns "". Several SKUs share a label; for
     * example, all the business SKUs report as PremiumAnnual or PremiumMonthly.
     */
    public static String getPlanBySku(String sku) {
        String plan = "";
        if ("edo_premium_monthly".equals(sku)) {
            plan = "PremiumMonthly";
        } else if ("edo_premium_annual_01".equals(sku)) {
            plan = "PremiumAnnual";
        } else if ("edo_premium_monthly_s5".equals(sku)) {
            plan = "PremiumMonthly";
        } else if ("edo_premium_annually_s5".equals(sku)) {
            plan = "PremiumAnnual";
        } else if ("flashback_01".equals(sku)) {
            plan = "CatchAllPurchased";
        } else if ("flashback_05".equals(sku)) {
            plan = "CatchAll5Year";
        } else if ("sf_flashback_01".equals(sku)) {
            plan = "CatchAllPurchased";
        } else if ("sf_flashback_05".equals(sku)) {
            plan = "CatchAll5Year";
        } else if ("edo_premium_monthly_ft30".equals(sku)) {
            plan = "PremiumMonthly";
        } else if ("edo_premium_annual_3month_free".equals(sku)) {
            plan = "PremiumAnnual";
        } else if ("edo_premium_annual_newuser".equals(sku)) {
            plan = "PremiumAnnual";
        } else if ("edo_business_annual".equals(sku)) {  // For Business feature
            plan = "PremiumAnnual";
        } else if ("edo_business_annual_promo".equals(sku)) {  // For Business feature
            plan = "PremiumAnnual";
        } else if ("edo_business_annual_standard".equals(sku)) {  // For Business feature
            plan = "PremiumAnnual";
        } else if ("edo_business_monthly_promo".equals(sku)) {  // For Business feature
            plan = "PremiumMonthly";
        } else if ("edo_business_monthly_standard".equals(sku)) {  // For Business feature
            plan = "PremiumMonthly";
        }
        return plan;
    }

    /**
     * Price table in the same SKU order as getPlanBySku; logWithFacebook sends these values as
     * USD. An unknown or null SKU yields 0, so a new SKU added only to getPlanBySku would be
     * reported at price 0.
     */
    public static double getPriceBySku(String sku) {
        double price = 0;
        if ("edo_premium_monthly".equals(sku)) {
            price = 4.99;
        } else if ("edo_premium_annual_01".equals(sku)) {
            price = 49.99;
        } else if ("edo_premium_monthly_s5".equals(sku)) {
            price = 4.99;
        } else if ("edo_premium_annually_s5".equals(sku)) {
            price = 49.99;
        } else if ("flashback_01".equals(sku)) {
            price = 48.0;
        } else if ("flashback_05".equals(sku)) {
            price = 99.0;
        } else if ("sf_flashback_01".equals(sku)) {
            price = 48.99;
        } else if ("sf_flashback_05".equals(sku)) {
            price = 79.99;
        } else if ("edo_premium_monthly_ft30".equals(sku)) {
            price = 4.99;
        } else if ("edo_premium_annual_3month_free".equals(sku)) {
            price = 49.99;
        } else if ("edo_premium_annual_newuser".equals(sku)) {
            price = 39.99;
        } else if ("edo_business_annual".equals(sku)) {  // For Business feature
            price = 180.;
        } else if ("edo_business_annual_promo".equals(sku)) {  // For Business feature
            price = 159.99;
        } else if ("edo_business_annual_standard".equals(sku)) {  // For Business feature
            price = 199.99;
        } else if ("edo_business_monthly_promo".equals(sku)) {  // For Business feature
            price = 17.99;
        } else if ("edo_business_monthly_standard".equals(sku)) {  // For Business feature
            price = 24.99;
        }
        return price;
    }

    /**
     * Records only the entrance feature id, under the "P_ViewGoPremium" event.
     */
    public static void logViewScreen(String entranceFeatureId, String source) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("entranceFeatureId", entranceFeatureId);
        logEventWithParams("P_ViewGoPremium", paramMap);
    }

    /**
     * The plan comes from getPlanBySku, so an unrecognised SKU is sent with an empty plan.
     */
    public static void logPurchaseButtonTapped(String sku, String entranceFeatureId, String currentFeatureId, String source) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("plan", getPlanBySku(sku));
        paramMap.put("entranceFeatureId", entranceFeatureId);
        paramMap.put("currentFeatureId", currentFeatureId);
        logEventWithParams("P_PurchaseTappedButton", paramMap);
    }

    /**
     * Mixpanel is recorded first, then Facebook, then AdWords. The Facebook step catches its own
     * exceptions; the AdWords step has no catch, so a failure there reaches the caller.
     */
    public static void logPurchaseSuccess(String sku, String entranceFeatureId, String currentFeatureId, String source) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("plan", getPlanBySku(sku));
        paramMap.put("entranceFeatureId", entranceFeatureId);
        paramMap.put("currentFeatureId", currentFeatureId);
        logEventWithParams("P_PurchaseSuccess", paramMap);

        logWithFacebook(sku, entranceFeatureId, currentFeatureId, source);
        logWithGoogleAds(sku);
    }

    /**
     * Same properties as the success event plus the failure reason; nothing goes to Facebook or
     * AdWords on failure.
     */
    public static void logPurchaseError(String sku,
                                        String entranceFeatureId, String currentFeatureId, String source,
                                        String reason) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("plan", getPlanBySku(sku));
        paramMap.put("entranceFeatureId", entranceFeatureId);
        paramMap.put("currentFeatureId", currentFeatureId);
        paramMap.put("reason", reason);
        logEventWithParams("P_PurchaseFailed", paramMap);
    }

    public static void logViewScreen2(String source)  {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("source", source);
        logEventWithParams("CatchAllOpenScreen", paramMap);
    }

    /**
     * Converts the connect-type code into an emailType label using the four codes below. Any other
     * value, including null, gives an empty label.
     */
    public static void logPurchaseButtonTapped2(String sku, String source, String connectType) {
        String emailType = "";
        if ("21".equals(connectType)) {
            emailType = "googleAccount";
        } else if ("13".equals(connectType)) {
            emailType = "yahooAccounts";
        } else if ("24".equals(connectType)) {
            emailType = "exchangeAccounts";
        } else if ("26".equals(connectType)) {
            emailType = "imapAccounts";
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("source", source);
        paramMap.put("emailType", emailType);
        logEventWithParams("CatchAllPurchaseTapped", paramMap);
    }

    /**
     * Uses the same code-to-label mapping as logPurchaseButtonTapped2, then reports to Facebook
     * and AdWords. The null feature and source arguments do not matter, because logWithFacebook
     * uses only the SKU.
     */
    public static void logPurchaseSuccess2(String sku, String source, String connectType) {
        String emailType = "";
        if ("21".equals(connectType)) {
            emailType = "googleAccount";
        } else if ("13".equals(connectType)) {
            emailType = "yahooAccounts";
        } else if ("24".equals(connectType)) {
            emailType = "exchangeAccounts";
        } else if ("26".equals(connectType)) {
            emailType = "imapAccounts";
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("source", source);
        paramMap.put("emailType", emailType);
        logEventWithParams("CatchAllPurchaseSuccess", paramMap);

        logWithFacebook(sku, null, null, null);
        logWithGoogleAds(sku);
    }

    /**
     * Same mapping again; it sends the failure event to Mixpanel only.
     */
    public static void logPurchaseError2(String sku, String source, String connectType, String errMsg) {
        String emailType = "";
        if ("21".equals(connectType)) {
            emailType = "googleAccount";
        } else if ("13".equals(connectType)) {
            emailType = "yahooAccounts";
        } else if ("24".equals(connectType)) {
            emailType = "exchangeAccounts";
        } else if ("26".equals(connectType)) {
            emailType = "imapAccounts";
        }

        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("source", source);
        paramMap.put("emailType", emailType);
        logEventWithParams("CatchAllPurchaseFailed", paramMap);
    }

    /**
     * Reuses the cached logger while its weak referent is alive. Otherwise it creates one from
     * AQuery's stored context and caches it again, so AQUtility's context must be set.
     */
    private static AppEventsLogger getFacebookLogger() {
        AppEventsLogger facebookLogger1;
        if (facebookLogger != null && facebookLogger.get() != null) {
            facebookLogger1 = facebookLogger.get();
        } else {
            EdoEnvironment.getFBAppId();
            facebookLogger1 = AppEventsLogger.newLogger(AQUtility.getContext());

            facebookLogger = new WeakReference<AppEventsLogger>(facebookLogger1);
        }
        return facebookLogger1;
    }

    /**
     * Logs a purchase whose amount is the SKU's price as a BigDecimal in USD, with the plan name
     * as fb_content_id. It then logs a second event named after the plan. For an unknown SKU the
     * amount is 0 and the event name is "". Exceptions are printed, not rethrown.
     */
    public static void logWithFacebook(String sku, String entranceFeatureId, String currentFeatureId, String source) {
        try {
            AppEventsLogger logger = getFacebookLogger();

            Bundle parameters = new Bundle();
            Currency currency = Currency.getInstance("USD");
            String planName = getPlanBySku(sku);
            BigDecimal price = BigDecimal.valueOf(getPriceBySku(sku));
            parameters.putString("fb_content_id", planName);
            logger.logPurchase(price, currency, parameters);
            logger.logEvent(planName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a repeatable conversion whose label is the plan name and whose value is the price in
     * Java double text. For example, edo_business_annual sends "PremiumAnnual" with "180.0".
     */
    public static void logWithGoogleAds(final String sku) {
        final String planName = getPlanBySku(sku);
        final double price = getPriceBySku(sku);
        AdWordsConversionReporter.reportWithConversionId(AQUtility.getContext().getApplicationContext(),
                "YOUR_ADWORDS_CONVERSION_ID",
                planName,
                String.valueOf(price),
                true);
    }
}
