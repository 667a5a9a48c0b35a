/*
 * Asks the Google Distance Matrix web service for the driving distance and time from a start
 * location to a destination, turns the answer into a stored direction task and reports back to the
 * caller. execute builds the request URL and starts an asynchronous call. The ajax callback parses
 * the JSON into a payload map, sets the shared status field and calls createDirectionsTask. It
 * then posts the status and the task's payload to the caller's callback on the UI thread. The
 * static helpers work on such a task later: one decides whether it is worth showing, and one adds
 * an arrival time to its payload.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class EdoDirectionHelper {
    
    /**
     * Passed back unchanged as the first argument of every callback this helper makes.
     */
    private int requestId;
    private EdoOpHelperCallback callBack;
    /**
     * Selects the task and the recipe; in createDirectionsTask, 2002 gets the Home labels and any
     * other value gets the Work labels.
     */
    private int directionType;
    private EdoLocationManager.EdoLocation start;
    private EdoLocationManager.EdoLocation end;

    public EdoDirectionHelper(int reqId, EdoOpHelperCallback callback, EdoLocationManager.EdoLocation start, EdoLocationManager.EdoLocation end, int type) {
        requestId = reqId;
        callBack = callback;
        directionType = type;
        this.start = start;
        this.end = end;
    }
    
    /**
     * Returns null when a location or a checked coordinate or address is missing, which execute
     * turns into an immediate -1 callback. The origin is sent as "lat,long" and the destination as
     * URL-encoded address text, so the request routes to the address and not to the end
     * coordinates.
     */
    private String buildDistanceMatrixUrl(){
        StringBuilder urlBuilder = new StringBuilder();
        String url = null;
        if(start==null || end == null || start.latitude==null || start.longitude==null|| end.address==null||end.longitude==null)
            return url;
        urlBuilder.append("https://maps.googleapis.com/maps/api/distancematrix/json");
        urlBuilder.append("?origins=").append(start.latitude).append(",").append(start.longitude);
        String destination = null;
        try {
            destination = URLEncoder.encode(end.address, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        urlBuilder.append("&destinations=").append(destination);
        urlBuilder.append("&sensor=true");
        // Only the exact preference value "mi" selects imperial units; any other value, including
        // null, keeps metric.
        String distanceType = UserManager.getInstance().getAppPreference("distance");
        String distanceParam = "metric";
        if("mi".equals(distanceType)){
            distanceParam = "imperial";
        }
        urlBuilder.append("&units=").append(distanceParam);
        urlBuilder.append("&mode=driving");

        url = urlBuilder.toString();
        return url;
    }
    
    /**
     * execute turns off UI-thread delivery, so parsing runs on a background thread and only the
     * final callback is posted to the UI thread.
     */
    EdoAjaxCallback ajaxCallback = new EdoAjaxCallback(){
        @Override
        public void callback(String url, Object json, AjaxStatus status) {
            handleResponse(url, (String)json, status);
        }
        
        public void handleResponse(String url, String json, AjaxStatus status) {
            // Result codes: -4 for transform, network or auth errors, 0 for a top-level OK, -1 for
            // a non-OK status or a parse exception, and the raw HTTP code for any other response.
            EdoDirectionHelper.this.status = 0;
            int code = status.getCode();

            HashMap<String,Object> payload = new HashMap<String,Object>();

            if(code==AjaxStatus.TRANSFORM_ERROR||code==AjaxStatus.NETWORK_ERROR||code==AjaxStatus.AUTH_ERROR) {
                EdoDirectionHelper.this.status = -4;
            }
            else if(code==200) {
                try {
                    JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(json);
                    JsonNode statusNode = jsonNode.get("status" );

                    if(statusNode!=null && statusNode.asText().equalsIgnoreCase("OK")) {
                        JsonNode rows = jsonNode.get("rows");
                        if(rows!=null && rows.isArray()) {
                            // Only the first row and its first element are read, which matches the
                            // single origin and single destination in the request.
                            JsonNode row=rows.get(0);

                            if(row!=null && row.has("elements")) {
                                JsonNode elements = row.get("elements");
                                if(elements!=null && elements.isArray()) {
                                    JsonNode  element = elements.get(0);
                                    JsonNode  elementStatus = element.get("status");

                                    if(elementStatus!=null && elementStatus.asText().equalsIgnoreCase("OK")) {
                                        JsonNode distance = element.get("distance");
                                        JsonNode duration = element.get("duration");

                                        // Text and numeric values are both stored as strings;
                                        // shouldShowDirectionTask later parses distanceVal as a
                                        // whole number and drivingTimeInterval as seconds.
                                        if(distance!=null) {
                                            if(distance.has("text")) {
                                                payload.put("distance", distance.get("text").asText());
                                            }

                                            if(distance.has("value")) {
                                                payload.put("distanceVal",distance.get("value").asText());
                                            }
                                        }

                                        if(duration!=null) {
                                            if(duration.has("text")) {
                                                payload.put("drivingTimeString",duration.get("text").asText());
                                            }

                                            if(duration.has("value")) {
                                                payload.put("drivingTimeInterval",duration.get("value").asText());
                                            }
                                        }
                                    }
                                    else {
                                        // When the element status is not OK, large placeholder
                                        // values are stored instead. The time of 360000 seconds is
                                        // 100 hours, above the 28800-second limit in
                                        // shouldShowDirectionTask, so such a task is not shown.
                                        EdoLog.w("EdoDirectionsHelper","Elements status:"+elementStatus);
                                        payload.put("distance", "10000.0 km");
                                        payload.put("distanceVal","10000000");

                                        payload.put("drivingTimeString","6000 mins");
                                        payload.put("drivingTimeInterval","360000");
                                    }
                                }
                            }
                        }
                        // Status stays 0 whenever the top-level status is OK, even if rows or
                        // elements were missing and the payload is still empty.
                        EdoDirectionHelper.this.status = 0;
                    }
                    else {
                        EdoLog.w("EdoDirectionsHelper","Elements status:"+statusNode);
                        EdoDirectionHelper.this.status = -1;
                    }

                }catch(Exception ex){
                    ex.printStackTrace();
                    EdoDirectionHelper.this.status = -1;
                }
            }
            else {
                //API Error
                EdoDirectionHelper.this.status = code;
            }

            // A task is built and stored on every outcome, errors included, with whatever payload
            // was filled; it is null only when no recipe exists for the type.
            task = createDirectionsTask(payload);


            // The runnable reads the task field when it runs. The caller gets the status as its
            // second argument and the task's whole payload, not only the distance keys, as extra
            // data.
            AQUtility.post(new Runnable() {
                @Override
                public void run() {

                    HashMap<String, Object> extraData = null;
                    if(task!=null)
                       extraData =  task.payload;

                    EdoDirectionHelper.this.callBack.callback(requestId , EdoDirectionHelper.this.status, null, extraData);
                }
            });

        }

        
    };

    /**
     * Written by the response handler and read by the posted runnable.
     */
    private int status;
    private Task task = null;
    
    /**
     * Puts one red marker at ending; a zoom of zero or less leaves out the zoom parameter. "%7C"
     * is an already-encoded pipe between the marker style and the location, so it is appended raw
     * while ending is encoded. Returns null only if encoding throws.
     */
    private String buildStaticMapUrl(String ending, int width, int height, int zoom) {
        StringBuilder urlBuilder = new StringBuilder();
        String url = null;
        
        urlBuilder.append("https://maps.googleapis.com/maps/api/staticmap");
        urlBuilder.append("?sensor=true&scale=2&format=jpg");
        urlBuilder.append("&size=").append(width).append("x").append(height);
        urlBuilder.append("&key=").append(EdoEnvironment.getGoogleApiKey());
        if (zoom > 0)
            urlBuilder.append("&zoom=").append(zoom);
        urlBuilder.append("&markers=color:red%7C");
        try {
            urlBuilder.append(URLEncoder.encode(ending, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }

        url = urlBuilder.toString();
        return url;
    }

    /**
     * Replace a location used by the next execute call; both setters return this so calls can be
     * chained.
     */
    public EdoDirectionHelper setStart(EdoLocationManager.EdoLocation start){
        this.start = start;
        return this;
    }

    public EdoDirectionHelper setEnd(EdoLocationManager.EdoLocation end){
        this.end = end;
        return this;
    }
    
    /**
     * Every call reuses the same ajaxCallback object. A null URL reports -1 at once on the calling
     * thread, with no network call.
     */
    public void execute(){
        String urlStr = buildDistanceMatrixUrl();
        if(urlStr==null)
            callBack.callback(requestId,-1, null, null);
        else {
            // The String type keeps the body raw so handleResponse can parse it with Jackson;
            // uiCallback(false) delivers the response off the UI thread.
            ajaxCallback.url(urlStr).type(String.class).uiCallback(false);
            ajaxCallback.async(AQUtility.getContext());
        }
    }
    
    /**
     * Keeps a single live task per type: the first stored task is reused, and each extra one is
     * discarded and its state persisted. When none exist, a new task with a random UUID is set up
     * through discover. Any state other than the proposed state is replaced by the open state, and
     * the device fields tie the task to this device.
     */
    private Task getOrCreateDirectionTask(int directionType) {
        EdoSmartTaskDAL taskDal = EdoSmartTaskDAL.getInstance();
        ArrayList<Task> tasks = taskDal.getTasksByType(directionType);

        Task task;
        if(tasks!=null && tasks.size()>0){
            task = tasks.get(0);
            int count = tasks.size();
            if(count>1){
                EdoLog.i("EdoDirectionsHelper", "Found direction task : " + tasks.size());
                // Starts at 1 so the kept task is spared; with three found tasks, those at indexes
                // 1 and 2 are discarded.
                for(int i=1;i<count;i++){
                    Task tmp = tasks.get(i);
                    tmp.discard();
                    taskDal.updateTaskState(tmp);
                }
            }
        }
        else {
            task =  new Task(UUID.randomUUID().toString());
            task.discover(directionType);
            task.group = 2;
            task.recurringCompletionCounter = 0;
        }

        if(task.state!=Task.TaskProposedState){
            task.state = Task.TaskOpenState;
        }

        task.deviceSensitive = true;
        task.deviceId = EdoUtilities.getDeviceId();

        return task;
    }
    
    /**
     * Returns null and stores nothing when no recipe matches the type. The title comes from the
     * recipe's first title; if the recipe has no titles, any existing title is kept; if the title
     * is still null, fixed text is used for 2002 and 2003.
     */
    private Task createDirectionsTask(HashMap<String,Object> extraData) {
        EdoLog.d("EdoDirectionsHelper", "createDirectionsTask type=" + directionType);

        Task task = getOrCreateDirectionTask(directionType);
        Recipe recipe = RecipeManager.getInstance().getRecipeByType("" + directionType);
        if(recipe==null){
            EdoLog.e("EdoDirectionsHelper", "recipe not found. type=" + directionType);
            task = null;
        }
        else{
            if(recipe!=null && recipe.titles!=null && recipe.titles.size()>0){
                    task.title = recipe.titles.get(0);
            }

            if(task.title ==null){
                if(directionType== 2002)
                    task.title = "Get Directions to Home";
                else if(directionType== 2003)
                    task.title = "Get Directions to Work";
            }
            task.subTitle = recipe.subTitle;
            task.onSmartList = false;
            task.weight = recipe.weight;
            task.inputStream = 13;

            // Both timestamps are in seconds since the epoch.
            task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis() / 1000;
            task.reminder = -1;
            task.taskAction = 24;


            if (task.payload==null)
                task.payload = new HashMap<String, Object>();

            if(directionType == 2002) {
                task.payload.put("regionId", "com.sytevia.location.home");
                task.payload.put("regionName", "Home");
                task.payload.put("destinationStr","Home");
            } else {
                task.payload.put("regionId", "com.sytevia.location.work");
                task.payload.put("regionName", "Work");
                task.payload.put("destinationStr","Work");
            }
            // Records the counter as it is now, which is 0 for a newly created task.
            task.payload.put("completeCount",String.valueOf(task.recurringCompletionCounter));

            // Response values are merged after the fixed keys, so they overwrite keys with the
            // same name. A reused task keeps keys from an earlier response unless this response
            // supplies them again.
            if(extraData!=null)
                task.payload.putAll(extraData);

            HashMap<String,String> locationPayload = new HashMap<String,String>();

            // Coordinates are stored as strings in a nested map under "EDOLocation".
            locationPayload.put("taskStartLocationKeyLat", String.valueOf(start.latitude));
            locationPayload.put("taskStartLocationKeyLong", String.valueOf(start.longitude));
            if(start.address !=null)
                locationPayload.put("taskStartLocationKeyString", start.address);

            locationPayload.put("taskLocationKeyLat", String.valueOf(end.latitude));
            locationPayload.put("taskLocationKeyLong", String.valueOf(end.longitude));


            if(end.address !=null) {
                locationPayload.put("taskLocationKeyString", end.address);
                task.payload.put("address", end.address);
            }
            locationPayload.put("taskLocationUpdatedTime", String.valueOf(System.currentTimeMillis() / 1000));
            task.payload.put("EDOLocation", locationPayload);

            task.dueDate = 0;
            task.endDate = 0;
            task.expiryDate = 7676526817L;


            // The marker uses the destination address when there is one, else "lat,long" text.
            String latlng = end.address != null ? end.address : String.valueOf(end.latitude) + "," + String.valueOf(end.longitude);
            String iconUrl = buildStaticMapUrl(latlng, 70,70,10);
            String bgUrl = buildStaticMapUrl(latlng, 320,175,0);


            // taskIconURL and iconUrl get the 320x175 image without zoom, and "icon" gets the
            // 70x70 image at zoom 10.
            if(iconUrl!=null){
                task.payload.put("taskIconURL", bgUrl);
                task.payload.put("icon",iconUrl);
                task.iconUrl = bgUrl;
            }

            EdoSmartTaskDAL.getInstance().storeSmartTask(task);
        }
        return task;
    }
    
    /**
     * Shows a task only when its driving time is from 120 seconds to 28800 seconds (8 hours) and
     * its distance is over 1500. A missing payload or an unparsable value leaves the time at 0, so
     * the task is hidden; distance is parsed first, so a bad distance also skips the time. For
     * example, 900 seconds with 12000 returns true, and 900 seconds with 1200 returns false.
     */
    public static boolean shouldShowDirectionTask(Task task){
        float intervalInSeconds = 0;
        long distance=0;
        try {
            Object intervalObj = task.payload.get("drivingTimeInterval");
            Object distanceObj = task.payload.get("distanceVal");

            if(distanceObj!=null){
                distance = Long.parseLong("" + distanceObj);
            }

            if(intervalObj !=null){
                intervalInSeconds = Float.parseFloat(""+intervalObj);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        if(intervalInSeconds > 8 * 3600)
            return false;

        if(intervalInSeconds < 120)
            return false;

        //1.5km
        if(distance <= 1.5 * 1000f)
            return false;


        return true;
    }
    
    /**
     * Sets "eta" to now plus the driving time, formatted with the tiny date format in English; an
     * interval of 1800 gives a time 30 minutes from now. A missing, zero or non-integer interval
     * leaves any earlier eta in place. Returns the same task object.
     */
    public static Task parparePayload(Task task) {
        if(task.payload!=null) {
            Object intervalObj = task.payload.get("drivingTimeInterval");
            long intervalInSeconds = 0;
            try {
                if(intervalObj!=null)
                    intervalInSeconds = Long.parseLong(intervalObj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (intervalInSeconds != 0) {
                long etaLong = intervalInSeconds * 1000 + System.currentTimeMillis();
                DateFormat formatter = new SimpleDateFormat(EdoUtilities.getTinyDateFormat(), Locale.ENGLISH);
                String eta = formatter.format(new Date(etaLong));

                task.payload.put("eta", eta);
            }
        }
        return task;
    }
}
