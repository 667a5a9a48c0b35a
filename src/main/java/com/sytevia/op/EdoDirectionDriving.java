/*
 * Asks the Google Distance Matrix API for the driving time and distance between one start location
 * and one end location. It reports the first route element to an EdoDirsCallback, tagged with the
 * request string given at construction. execute builds the URL and fails at once with -1 when
 * either endpoint is null. Otherwise it fetches asynchronously, with the reply delivered on the UI
 * thread. The reply handler fills a DrivingTimeResult from rows[0].elements[0]. Separately,
 * shouldShowDirectionTask decides whether a stored driving time falls in a range worth showing.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;

public class EdoDirectionDriving {

    /**
     * This key is echoed back to the callback so that a caller running many requests can match the
     * replies. EdoDirectionDrivings passes a task id here.
     */
    private String request;

    private EdoDirectionDrivings.EdoDirsCallback callback;

    public EdoLocationManager.EdoLocation mStart;
    public EdoLocationManager.EdoLocation mEnd;

    /**
     * Written by the reply handler, which also passes the same value to the callback as an
     * argument.
     */
    private int resultCode;
    AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
        @Override
        public void callback(String url,
                String json,
                AjaxStatus status) {
            handleResponse(url, json, status);
        }

        public void handleResponse(String url,
                String responseJsonString,
                AjaxStatus status) {
            resultCode = 0;
            int statusCode = status.getCode();

            // This handler always passes ret to the callback, even on failure, and any field it
            // could not find stays null.
            EdoDirectionDrivings.DrivingTimeResult ret = new EdoDirectionDrivings.DrivingTimeResult();
            if (statusCode == -101 || statusCode == -102 || statusCode == -103) {
                resultCode = -4;
            } else if (statusCode == 200) {
                try {
                    ObjectMapper jsonMapper = EdoUtilities.jsonMapper();
                    JsonNode rootNode = jsonMapper.readTree(responseJsonString);
                    JsonNode statusNode = rootNode.get("status");
                    // The top-level status must equal OK, ignoring case, and otherwise the result
                    // is -1.
                    if ((statusNode != null) && (statusNode.asText().equalsIgnoreCase("OK"))) {
                        // Got the response, now parse it
                        JsonNode rows = rootNode.get("rows");
                        if (rows != null && rows.isArray()) {
                            // Jackson's get on an index past the end returns null, so an empty
                            // rows array leaves ret empty with result 0.
                            JsonNode firstRow = rows.get(0);
                            if (firstRow != null && firstRow.has("elements")) {
                                JsonNode elements = firstRow.get("elements");
                                if (elements != null && elements.isArray()) {
                                    JsonNode firstElements = elements.get(0);
                                    JsonNode elementStatusNode = firstElements.get("status");
                                    // An element status other than OK is only logged, and
                                    // resultCode is still set to 0 below. A code of 0 can
                                    // therefore come with empty fields, so callers should check
                                    // the fields too.
                                    if ((elementStatusNode != null)
                                            && (elementStatusNode.asText().equalsIgnoreCase("OK"))) {
                                        JsonNode durationNode = firstElements
                                                .get("duration");
                                        if (durationNode != null) {
                                            if (durationNode.has("text")) {
                                                ret.drivingTimeString = durationNode
                                                        .get("text")
                                                        .asText();
                                            }

                                            if (durationNode.has("value")) {
                                                // The value is the duration in seconds, kept as
                                                // text, and shouldShowDirectionTask later parses it
                                                // as a float.
                                                ret.drivingTimeInterval =
                                                        durationNode.get("value").asText();
                                            }

                                        }

                                        JsonNode distanceNode = firstElements
                                                .get("distance");

                                        if ((distanceNode != null)
                                                && (distanceNode.has("value"))) {
                                            // The distance value is in metres and is kept as text.
                                            ret.distanceInMeter =
                                                    distanceNode.get("value").asText();
                                        }
                                    } else {
                                        EdoLog.w("Calendar", "Elements status:" + elementStatusNode);
                                    }

                                }
                            }
                        }
                        resultCode = 0;
                    } else {
                        EdoLog.w("Calendar", "Elements status:" + statusNode);
                        resultCode = -1;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    resultCode = -1;
                }

            } else {
                // anything else fail
                resultCode = statusCode;
            }
            EdoDirectionDriving.this.callback.callback(EdoDirectionDriving.this.request, resultCode, ret);
        }
    };

    private String buildUrl() {

        StringBuilder sb = new StringBuilder();
        String url = null;
        if (mStart != null && mEnd != null) {
            sb.append("https://maps.googleapis.com/maps/api/distancematrix/json");
            // Each endpoint becomes a "latitude,longitude" pair built with default double
            // formatting, for example origins=1.5,103.8.
            sb.append("?origins=").append(mStart.latitude).append(",").append(mStart.longitude);
            sb.append("&destinations=").append(mEnd.latitude).append(",").append(mEnd.longitude);
            sb.append("&sensor=true");
            sb.append("&units=").append("metric");
            sb.append("&mode=driving");
            url = sb.toString();
        }

        return url;
    }


    public EdoDirectionDriving(String request,
            EdoDirectionDrivings.EdoDirsCallback callBack,
            EdoLocationManager.EdoLocation start,
            EdoLocationManager.EdoLocation end) {
        this.request = request;
        this.callback = callBack;
        mStart = start;
        mEnd = end;
    }

    public void execute() {
        String url = buildUrl();
        if (url == null) {
            // Fails synchronously, before any network call, and passes a null result object.
            callback.callback(request, -1, null);
        } else {
            // uiCallback(true) delivers the reply on the UI thread.
            ajaxCallback.url(url).type(String.class).uiCallback(true);
            ajaxCallback.async(AQUtility.getContext());
        }
    }
    /**
     * Returns true only for driving times from 120 seconds up to 8 hours (28800 seconds), both
     * ends included. A missing or unparsable drivingTimeInterval, or a null map, leaves the time
     * at 0 and gives false. For example, "1800" gives true, and "30000" is above 28800 and gives
     * false.
     */
    public static boolean shouldShowDirectionTask(HashMap<String,Object> drivingInfo){
        float drivingtime = 0;
        try {
            Object drivingtimeItem = drivingInfo.get("drivingTimeInterval");
            if(drivingtimeItem!=null){
                drivingtime = Float.parseFloat(""+drivingtimeItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(drivingtime > (8*60*60) || drivingtime<120){
            return false;
        }
        return true;
    }

}
