/*
 * Fetches current conditions, a multi-day forecast and a reverse geocode for the device's
 * location, merges them into one payload stored on a single smart task, and reports the outcome to
 * an EdoOpHelperCallback. getCurrentWeather runs the gating checks that updateType selects (recipe
 * active, refresh interval, rejection window), then updateWeather starts three asynchronous HTTP
 * requests. Each response handler stores its JSON in shared fields and clears its own pending
 * flag, and only a handler that finds the other two flags clear starts FetchWeatherTask. That task
 * parses the geocode result first, so its city and state override the weather service's own
 * location, and then saves the task in the background. The outcome is posted back with code 0 and
 * the payload, -1 when there is no location or nothing could be built, or -2 with a reason when a
 * check blocks the update.
 */
package com.sytevia.op;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class EdoWeatherHelper {

    public static final String TAG = "EdoWeatherHelper";
    /**
     * Maps the weather service's condition codes to image file names, and the nt_ prefixed codes
     * to night variants. A code missing from the map yields null for both the icon and the icon
     * file name.
     */
    private static final HashMap<String, String> iconMap = new HashMap<String, String>() {
        private static final long serialVersionUID = -2119620016262603302L;

        {
            // default
            put("chanceflurries", "snowy.png");
            put("flurries", "snowy.png");
            put("sleet", "snowy.png");
            put("chancesleet", "snowy.png");
            put("snow", "snowy.png");
            put("chancesnow", "snowy.png");
            put("rain", "rainy.png");
            put("chancerain", "rainy.png");
            put("cloudy", "cloudy.png");
            put("partlycloudy", "partly-cloudy.png");
            put("partlysunny", "partly-cloudy.png");
            put("mostlycloudy", "partly-cloudy.png");
            put("mostlysunny", "partly-cloudy.png");
            put("sunny", "sunny.png");
            put("clear", "sunny.png");
            put("hazy", "foggy.png");
            put("fog", "foggy.png");
            put("tstorms", "thunder-storm.png");
            put("chancetstorms", "thunder-storm.png");

            // night
            put("nt_chanceflurries", "snowy.png");
            put("nt_flurries", "snowy.png");
            put("nt_sleet", "snowy.png");
            put("nt_chancesleet", "snowy.png");
            put("nt_snow", "snowy.png");
            put("nt_chancesnow", "snowy.png");
            put("nt_rain", "rainy.png");
            put("nt_chancerain", "rainy.png");
            put("nt_cloudy", "cloudy-night.png");
            put("nt_partlycloudy", "cloudy-night.png");
            put("nt_partlysunny", "cloudy-night.png");
            put("nt_mostlycloudy", "cloudy-night.png");
            put("nt_mostlysunny", "clear-night.png");
            put("nt_sunny", "clear-night.png");
            put("nt_clear", "clear-night.png");
            put("nt_hazy", "foggy.png");
            put("nt_fog", "foggy.png");
            put("nt_tstorms", "thunder-storm.png");
            put("nt_chancetstorms", "thunder-storm.png");
        }
    };
    /**
     * Minimum interval between weather updates, in seconds
     */
    public static final long REFRESH_INTERVAL = 5L;
    private EdoOpHelperCallback callback;
    private int requestId;
    /**
     * Each flag is set just before its request starts and cleared in that request's handler, and
     * the handlers use the three flags together to decide which of them starts parsing.
     */
    private boolean currentPending = false;
    private boolean forecastPending = false;
    private boolean geocodePending = false;
    /**
     * Each status is 0 on HTTP 200, -4 for AQuery codes -101 to -103, and -1 for any other code.
     */
    private int currentStatus;
    private int forecastStatus;
    private int geocodeStatus;
    /**
     * Filled by parseGeocodeResponse and kept on this instance; when non-empty, it takes
     * precedence over the display location in the current-conditions response.
     */
    private String city;
    private String state;
    /**
     * Each JSON field is replaced only when its request returns 200, so on a failure it keeps
     * whatever an earlier round on this instance stored.
     */
    private String currentJson = null;
    private String forecastJson = null;
    private String geocodeJson = null;
    /**
     * Set by getCurrentWeather and used to build all three request URLs; loadWeather gives up when
     * it is null.
     */
    private String latLng = null;
    /**
     * Any value other than 0 or 1 makes getCurrentWeather report -2 with a null message.
     */
    private int updateType = 0;

    /**
     * The request id is passed back unchanged with every callback, so the caller can match results
     * to requests.
     */
    public EdoWeatherHelper(int req, EdoOpHelperCallback callBack) {
        this.callback = callBack;
        this.requestId = req;
    }

    /**
     * Set refresh type when fetching the weather
     *
     * @param updateType 0 : recipe, time and rejection checks enabled;
     *                   1 : recipe and rejection checks enabled, time check disabled;
     *                   any other value : no update is made
     */
    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    /**
     * The same id 2011 is used here for the recipe and below for the smart task type and state
     * queries.
     */
    private boolean isWeatherRecipeActive() {
        RecipeManager recipeMgr = RecipeManager.getInstance();
        return recipeMgr.isActive(2011);
    }

    private boolean canUpdateWeather() {
        boolean flag = true;
        // Restricted time check for Weather
        long timestamp = EdoUtilities.getPrefLong("lastUpdateWeather");
        // Example: if the last successful update was stored as 1000 and the current time is 1003
        // seconds, 3 < 5, so the update is refused; at 1005 or later it is allowed.
        if (System.currentTimeMillis() / 1000 - timestamp < REFRESH_INTERVAL) {
            EdoLog.i(TAG, "update weather too frequent");
            flag = false;
        }
        return flag;
    }

    /**
     * Returns true when the weather may be updated, and false when the newest queued weather task
     * is still inside its rejection window. As a side effect, every task after the first in the
     * list is discarded and written back.
     */
    public boolean checkRejectState() {
        boolean flag = false;
        // Check device based task for rejection of the queued weather
        EdoSmartTaskDAL smartTaskDAL = EdoSmartTaskDAL.getInstance();
        ArrayList<Task> list = smartTaskDAL.getTasksState(2011);
        int size = list.size();
        if (size > 0) {
            // Only the first task decides the result; isStaleTask returns true for a rejected task
            // that has not yet reached the next 3 a.m. cutoff.
            flag = isStaleTask(list.get(0));

            // Discard other weather task queued
            if (size > 1) {
                // Starts at index 1 so the task that decided the result is kept; each extra task
                // is discarded and saved one by one.
                for (int i = 1; i < size; ++i) {
                    Task t = list.get(i);
                    t.discard();
                    smartTaskDAL.updateTaskState(t);
                }
            }
        }
        return !flag;
    }

    /**
     * Entry point. Without a location it reports -1 at once; otherwise it runs the checks for the
     * current updateType and either starts the requests or reports -2 with the reason.
     */
    public void getCurrentWeather() {
        latLng = EdoLocationManager.getInstance().getLatLng();
        if (latLng == null) {
            notifyCallback(-1, null, null);
            return;
        }

        boolean flag = false;
        String msg = null;
        // Each later check runs only if the earlier ones passed, so msg names the first check that
        // failed. checkRejectState comes last, so its discarding of extra tasks happens only after
        // the cheaper checks pass.
        if (updateType == 0) {
            flag = isWeatherRecipeActive();
            if (!flag) {
                msg = "Recipe is disabled";
            }

            if (flag) {
                flag = canUpdateWeather();
                if (!flag) {
                    msg = "Update weather too frequently";
                }
            }

            if (flag) {
                flag = checkRejectState();
                if (!flag) {
                    msg = "Weather task was rejected";
                }
            }
        } else if (updateType == 1) {
            flag = isWeatherRecipeActive();
            if (!flag) {
                msg = "Recipe is disabled";
            }
            if (flag) {
                flag = checkRejectState();
                if (!flag) {
                    msg = "Weather task was rejected";
                }
            }
        } else if (updateType == 2) {
            // flag stays false, so no update is made
        }

        if (flag) {
            updateWeather();
        } else {
            notifyCallback(-2, msg, null);
        }
    }

    /**
     * Starts the current-conditions, forecast and geocode requests; uiCallback(true) delivers each
     * response on the UI thread. It relies on latLng having been set, which getCurrentWeather does
     * first when it calls this.
     */
    public void updateWeather() {
        //fetch weather data
        // current weather
        String currentUrl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/" + latLng + ".json";
        // The pending flag must be set before the request starts, or another handler could see it
        // clear and start parsing before this response arrives.
        currentPending = true;
        currentWeatherCallback.url(currentUrl).type(String.class).uiCallback(true);
        currentWeatherCallback.async(AQUtility.getContext());

        //forecast
        String forecastUrl = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/forecast10day/q/" + latLng + ".json";
        forecastPending = true;
        forecastCallback.url(forecastUrl).type(String.class).uiCallback(true);
        forecastCallback.async(AQUtility.getContext());

        // geocoding
        geocodePending = true;
        String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latLng + "&sensor=false";
        geocodeCallback.url(geocodeUrl).type(String.class).uiCallback(true);
        geocodeCallback.async(AQUtility.getContext());
    }

    /**
     * Builds the payload from the current_observation object: city and state, coordinates,
     * condition text, icon, temperatures in both units, plus the temperature and feels-like value
     * in the user's preferred unit. Any exception is printed and the map built so far, or null, is
     * returned.
     */
    private HashMap<String, Object> parseCurrentConditions(String result) {
        HashMap<String, Object> weatherInfo = null;
        try {
            // A response of 50 characters or fewer is treated as having no data, and null is
            // returned.
            if (result != null && result.length() > 50) {
                JsonNode root = EdoUtilities.jsonMapper().readTree(result);

                if (root.has("current_observation")) {
                    JsonNode current = root.get("current_observation");
                    weatherInfo = new HashMap<String, Object>();
                    JsonNode displayLocation = current.get("display_location");
                    // city and state come from the geocode parse that loadWeather runs first; the
                    // display_location values are used only when those are empty.
                    if (!TextUtils.isEmpty(city)) {
                        weatherInfo.put("city", city);
                    } else {
                        weatherInfo.put("city", displayLocation.get("city").asText());
                    }

                    if (!TextUtils.isEmpty(state)) {
                        weatherInfo.put("state", state);
                    } else {
                        weatherInfo.put("state", displayLocation.get("state").asText());
                    }
                    JsonNode latitude = displayLocation.get("latitude");
                    JsonNode longitude = displayLocation.get("longitude");
                    weatherInfo.put("lat", latitude.asText());
                    weatherInfo.put("lng", longitude.asText());

                    String iconUrl = current.get("icon").asText();
                    if (iconUrl == null) {
                        iconUrl = "sunny";
                    }
                    JsonNode condition = current.get("weather");
                    weatherInfo.put("condition", condition.asText());
                    weatherInfo.put("icon", iconMap.get(iconUrl));
                    // The full icon URL is the web app URL plus /images/weather/ and the mapped
                    // file name; it is the value saveWeatherTask later reads for the task icon.
                    weatherInfo.put("taskIconURL", EdoEnvironment.getWebAppUrl() + "/images/weather/" + iconMap.get(iconUrl));

                    String temperType = UserManager.getInstance().getAppPreference("temperature");
                    // The preference supplies the key suffix: with "f" the keys become temp_f and
                    // feelslike_f.
                    String temp = "temp_" + temperType;
                    String feelsLike = "feelslike_" + temperType;

                    // Example: a temp_f value of "72.6" is parsed, rounded to 73 and stored as the
                    // string "73".
                    String currentTemp = "" + (int) Math.round(Double.parseDouble(current.get(temp).asText()));
                    String currentFeel = "" + (int) Math.round(Double.parseDouble(current.get(feelsLike).asText()));
                    weatherInfo.put("temp_f", current.get("temp_f").asText());
                    weatherInfo.put("temp_c", current.get("temp_c").asText());
                    weatherInfo.put("currTemp", currentTemp);
                    weatherInfo.put("feelsLike", currentFeel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return weatherInfo;
    }

    /**
     * Reads forecast.simpleforecast.forecastday and turns up to six days into maps under
     * "forecasts", and puts the first day's high and low in the preferred unit into highTemp and
     * lowTemp. It returns null when the response is short or that path is missing, and any
     * exception is printed and what was built so far is returned.
     */
    private HashMap<String, Object> parseForecast(String result) {
        HashMap<String, Object> weatherInfo = null;
        try {
            if (result != null && result.length() > 50) {
                JsonNode root = EdoUtilities.jsonMapper().readTree(result);
                JsonNode forecast = root.get("forecast");
                if (forecast != null) {
                    JsonNode simpleForecast = forecast.get("simpleforecast");
                    if (simpleForecast != null) {
                        JsonNode forecastDay = simpleForecast.get("forecastday");
                        if (forecastDay != null && forecastDay.isArray()) {
                            int i = 0;
                            weatherInfo = new HashMap<String, Object>();
                            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

                            for (JsonNode ds : forecastDay) {
                                JsonNode high = ds.get("high");
                                JsonNode low = ds.get("low");
                                String date = ds.get("date").get("epoch").asText();
                                String weekday = ds.get("date").get("weekday").asText();
                                String condition = ds.get("conditions").asText();
                                String iconUrl = ds.get("icon").asText();
                                if (iconUrl == null) {
                                    iconUrl = "sunny";
                                }
                                iconUrl = iconMap.get(iconUrl);
                                HashMap<String, Object> fc = new HashMap<String, Object>();
                                fc.put("date", date);
                                fc.put("weekday", weekday);
                                fc.put("condition", condition);
                                // high and low are stored as the raw JSON nodes, holding both
                                // units, not as strings.
                                fc.put("high", high);
                                fc.put("low", low);
                                fc.put("icon", iconUrl);
                                list.add(fc);
                                // Only the first entry, the current day, supplies highTemp and
                                // lowTemp.
                                if (i == 0) {
                                    // current day
                                    String temperType = UserManager.getInstance().getAppPreference("temperature");
                                    JsonNode node;
                                    // Any preference other than "f" selects the celsius values.
                                    if ("f".equals(temperType)) {
                                        node = high != null ? high.get("fahrenheit") : null;
                                        if (node != null) {
                                            weatherInfo.put("highTemp", node.asText());
                                        }
                                        node = low != null ? low.get("fahrenheit") : null;
                                        if (node != null) {
                                            weatherInfo.put("lowTemp", node.asText());
                                        }
                                    } else {
                                        node = high != null ? high.get("celsius") : null;
                                        if (node != null) {
                                            weatherInfo.put("highTemp", node.asText());
                                        }
                                        node = low != null ? low.get("celsius") : null;
                                        if (node != null) {
                                            weatherInfo.put("lowTemp", node.asText());
                                        }
                                    }
                                }

                                ++i;
                                // Example: a ten-entry forecast adds days 0 to 5 and stops once i
                                // reaches 6, so "forecasts" holds six maps.
                                if (i >= 6) {
                                    //keep at most six days
                                    break;
                                }
                            }
                            weatherInfo.put("forecasts", list);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return weatherInfo;
    }

    /**
     * Picks the first result typed sublocality and the first typed locality, prefers the
     * sublocality one, and reads its address components into the city and state fields. It returns
     * false for empty input, a non-OK status or no matching result, and throws if the JSON cannot
     * be read.
     */
    private boolean parseGeocodeResponse(String result) throws Exception {
        boolean success = false;
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
        JsonNode root = jsonMapper.readTree(result);
        JsonNode localityResult = null;
        JsonNode sublocalityResult = null;

        if (root.isObject()) {
            JsonNode results = root.get("results");
            JsonNode status = root.get("status");
            // A missing status or any status other than OK, compared without case, stops the parse
            // before the results are read.
            if (status == null || !"OK".equalsIgnoreCase(status.asText())) {
                return false;
            }

            if (results.isArray()) {
                for (JsonNode p : results) {
                    if (p.has("types")) {
                        List<String> types = jsonMapper.convertValue(p.get("types"), new TypeReference<ArrayList<String>>() {
                        });
                        if (sublocalityResult == null && types.contains("sublocality")) {
                            sublocalityResult = p;
                        }

                        if (localityResult == null && types.contains("locality")) {
                            localityResult = p;
                        }
                        // Stops scanning once both kinds are found, so later results are never
                        // examined.
                        if (sublocalityResult != null && localityResult != null) {
                            // both found, break
                            break;
                        }
                    }
                }
            }
        }

        // Falls back to the locality result, so a response with only a locality still counts as
        // success.
        if (sublocalityResult == null) {
            sublocalityResult = localityResult;
        }

        if (sublocalityResult != null) {
            success = true;
            JsonNode components = sublocalityResult.get("address_components");
            String cityName = null;
            String localityName = null;
            String stateName = null;
            String shortStateName = null;

            ArrayList<HashMap<String, Object>> componentList = jsonMapper.convertValue(components, new TypeReference<ArrayList<HashMap<String, Object>>>() {
            });
            // Stops once both a city and a state name are found. The city comes from the
            // sublocality component, with the locality name kept as a fallback.
            for (HashMap<String, Object> component : componentList) {
                if (cityName != null && stateName != null) {
                    break;
                }

                List<String> typeList = (List<String>) component.get("types");
                cityName = cityName == null && typeList
                        .contains("sublocality") ? (String) component.get("long_name") : cityName;
                localityName = localityName == null && typeList
                        .contains("locality") ? (String) component.get("long_name") : localityName;
                // The first administrative_area_level_1 component supplies both the long name and
                // the short name of the state.
                if (stateName == null && typeList.contains("administrative_area_level_1")) {
                    stateName = (String) component.get("long_name");
                    shortStateName = (String) component.get("short_name");
                }
            }
            //make sure city name not null
            if (!TextUtils.isEmpty(cityName)) {
                city = cityName;
            } else if (!TextUtils.isEmpty(localityName)) {
                city = localityName;
            }

            // The short state name is preferred. Example: a component with long_name Z and
            // short_name ZZ sets state to ZZ. The fields are only overwritten when a value was
            // found, so earlier values stay otherwise.
            if (!TextUtils.isEmpty(shortStateName)) {
                state = shortStateName;
            } else if (!TextUtils.isEmpty(stateName)) {
                state = stateName;
            }
        }
        return success;
    }

    /**
     * Copies the payload onto the single weather task, which is found or created, and stores it. A
     * null or empty payload stores nothing and returns null, which applyResult reports as -1.
     */
    private Task saveWeatherTask(final HashMap<String, Object> payload) {
        Task task = null;
        if (payload != null && !payload.isEmpty()) {
            task = findOrCreateWeatherTask();

            // Requires the taskIconURL entry that parseCurrentConditions always adds when it
            // builds a map.
            task.iconUrl = payload.get("taskIconURL").toString();
            task.payload.putAll(payload);
            task.payload.remove("unknown");
            // A proposed task keeps its state; any other state, including rejected, is set to
            // open.
            if (task.state != Task.TaskProposedState) {
                task.state = Task.TaskOpenState;
            }
            // Called only after the payload has been merged, so both formatters run on the new
            // values.
            task.formatTitle();
            task.formatSubtitle();
            // Both timestamps are in seconds, the same unit isStaleTask multiplies by 1000.
            task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis() / 1000;
            task.expiryDate = 7676526817L;
            EdoSmartTaskDAL.getInstance().storeSmartTask(task);
        }
        return task;
    }

    /**
     * Reuses the first stored task of type 2011, or creates one with a random UUID id. Either way
     * the task is bound to this device.
     */
    private Task findOrCreateWeatherTask() {
        Task task = null;
        EdoSmartTaskDAL smartTaskDAL = EdoSmartTaskDAL.getInstance();
        ArrayList<Task> userTasks = smartTaskDAL.getTasksByType(2011);
        if (userTasks.size() > 0) {
            task = userTasks.get(0);
        } else {
            task = new Task(UUID.randomUUID().toString());
            task.discover(2011);
            task.group = 5;
            task.recurringCompletionCounter = 0;
        }

        task.deviceSensitive = true;
        task.deviceId = EdoUtilities.getDeviceId();
        return task;
    }

    /**
     * True only for a rejected task whose rejection window is still open. The window runs until 3
     * a.m. local time: a task updated after today's 3 a.m. stays blocked until tomorrow's, and
     * before 3 a.m. any rejected task stays blocked.
     */
    private boolean isStaleTask(Task task) {
        boolean flag = false;
        if (task.state == Task.TaskRejectedState) {
            Calendar cal = new GregorianCalendar();
            // Builds today's 3:00:00 local time in milliseconds; the milliseconds field is left as
            // it was in the current time.
            cal.set(Calendar.HOUR_OF_DAY, 3);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long time = cal.getTime().getTime();
            long now = System.currentTimeMillis();
            long lastUpdateTime = task.lastUpdateTime * 1000;
            // Example: rejected at 10:00 today, so the last update is after 3:00 and the result is
            // true. Rejected yesterday at 22:00 and checked at 09:00 today, so neither condition
            // holds, the result is false and the update may proceed.
            if (lastUpdateTime > time || now < time) {
                // updated after today's 3am, or it is not yet 3am
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Runs parsing and saving on a background thread, then hands the task or null to applyResult
     * in onPostExecute on the UI thread.
     */
    class FetchWeatherTask extends AsyncTask<Void, Void, Task> {

        @Override
        protected Task doInBackground(Void... params) {
            return loadWeather(params);
        }

        /**
         * Needs both the current and the forecast JSON; geocode data is optional, because
         * parseGeocodeResponse returns false for empty input. Any exception, including a malformed
         * geocode reply, yields null.
         */
        protected Task loadWeather(Void... params) {
            Task task = null;
            if (latLng == null) {
                task = null;
            } else if (currentJson == null || forecastJson == null) {
                task = null;
            } else {
                try {
                    // Must run before parseCurrentConditions, because that method reads the city
                    // and state this sets.
                    parseGeocodeResponse(geocodeJson);
                    HashMap<String, Object> payload = parseCurrentConditions(currentJson);
                    HashMap<String, Object> weather = parseForecast(forecastJson);
                    // The forecast is merged only when both parses succeeded; with no forecast the
                    // current-conditions map is saved alone, and with no current conditions
                    // nothing is saved.
                    if (payload != null && weather != null) {
                        payload.putAll(weather);
                    }
                    task = saveWeatherTask(payload);
                } catch (Exception e) {
                    e.printStackTrace();
                    task = null;
                }
            }
            return task;
        }

        @Override
        protected void onPostExecute(Task result) {
            applyResult(result);
        }

        protected void applyResult(Task result) {
            if (result != null) {
                // The throttle timestamp is written only after a successful save, so failed
                // attempts do not delay the next try.
                EdoUtilities.setPrefLong("lastUpdateWeather", System.currentTimeMillis() / 1000);
                notifyCallback(0, null, result.payload);
            } else {
                notifyCallback(-1, null, null);
            }
        }

    }

    /**
     * Handles the current-conditions response; the forecast and geocode callbacks below follow the
     * same pattern with their own fields.
     */
    AjaxCallback<String> currentWeatherCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            handleCurrentResponse(url, json, status);
        }

        public void handleCurrentResponse(String url, String json, AjaxStatus status) {
            // The flag is cleared even on failure, so a failed request never stops the others'
            // handlers from starting the parse.
            currentPending = false;
            int code = status.getCode();
            if (code == 200) {
                currentJson = json;
                currentStatus = 0;
            } else {
                // These three AQuery codes are grouped under -4, the code its own comment calls a
                // network error, apart from other failures.
                if (code == -101 || code == -102 || code == -103) {
                    //no network or net error
                    currentStatus = -4;
                } else {
                    currentStatus = -1;
                }
            }
            // Starts parsing only when the other two requests have already answered; since
            // responses arrive on the UI thread, the handler that runs last is the one that starts
            // it.
            if (!forecastPending && !geocodePending) {
                FetchWeatherTask task = new FetchWeatherTask();
                task.execute();
            }
        }

    };

    AjaxCallback<String> geocodeCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url, String json, AjaxStatus status) {
            handleGeocodeResponse(url, json, status);
        }

        public void handleGeocodeResponse(String url, String json, AjaxStatus status) {
            geocodePending = false;
            int code = status.getCode();
            if (code == 200) {
                geocodeJson = json;
                geocodeStatus = 0;
            } else {
                if (code == -101 || code == -102 || code == -103) {
                    //no network or net error
                    geocodeStatus = -4;
                } else {
                    geocodeStatus = -1;
                }
            }
            // Same rule as the current-conditions handler, but it waits on the forecast and
            // current flags instead.
            if (!forecastPending && !currentPending) {
                FetchWeatherTask task = new FetchWeatherTask();
                task.execute();
            }
        }
    };

    AjaxCallback<String> forecastCallback = new AjaxCallback<String>() {

        @Override
        public void callback(String url, String json, AjaxStatus status) {
            handleForecastResponse(url, json, status);
        }

        public void handleForecastResponse(String url, String json, AjaxStatus status) {
            forecastPending = false;
            int code = status.getCode();
            if (code == 200) {
                forecastJson = json;
                forecastStatus = 0;
            } else {
                if (code == -101 || code == -102 || code == -103) {
                    //no network or net error
                    forecastStatus = -4;
                } else {
                    forecastStatus = -1;
                }
            }
            // Same rule again, waiting on the current and geocode flags.
            if (!currentPending && !geocodePending) {
                FetchWeatherTask task = new FetchWeatherTask();
                task.execute();
            }
        }

    };

    /**
     * Does nothing without a listener. Otherwise the call is queued through AQUtility.post, so the
     * listener gets the request id, result code, message and payload after this method returns.
     */
    private void notifyCallback(final int result, final String msg, final HashMap<String, Object> payload) {
        if (callback != null) {
            AQUtility.post(new Runnable() {
                @Override
                public void run() {
                    callback.callback(requestId, result, msg, payload);
                }
            });
        }
    }
}
