/*
 * Starts one EdoDirectionDriving request per DriveTimeParam and gathers the replies into a map
 * keyed by task id. It calls the caller's callback once the map holds as many entries as there are
 * params. A failed or empty reply is stored as a null value, so it still counts toward completion.
 */
package com.sytevia.op;

import com.sytevia.common.EdoLocationManager;

import java.util.HashMap;
import java.util.List;

/**
 * Requests driving times for a list of start/end locations, keyed by task id.
 */
public class EdoDirectionDrivings {

    public static final class DriveTimeParam {
        public String taskId;
        public EdoLocationManager.EdoLocation start;
        public EdoLocationManager.EdoLocation end;

    }

    List<DriveTimeParam> params;

    private EdoOpHelperCallback callback;

    /**
     * Keyed by the request string that each EdoDirectionDriving echoes back. Entries with the same
     * task id overwrite each other, and then the size never matches params.size().
     */
    HashMap<String, Object> results;

    EdoDirsCallback dirsCallback = new EdoDirsCallback() {

        @Override
        public void callback(String request,
                int resultCode,
                DrivingTimeResult resultObject) {
            if (resultCode == 0 && resultObject != null) {
                results.put(request, resultObject);
            } else {
                results.put(request, null);
            }
            // The final callback carries request 0, code 0 and the map, and each failure appears
            // as a null value in it.
            if (results.size() == params.size()) {
                // got all direction
                callback.callback(0, 0, null, results);
            }
        }

    };

    public EdoDirectionDrivings(EdoOpHelperCallback callBack,List<DriveTimeParam> params) {
        this.callback = callBack;
        this.params = params;
        this.results = new HashMap<String, Object>();

    }

    /**
     * With an empty params list no request runs, so the caller's callback is never invoked.
     */
    public void execute() {

        for (DriveTimeParam item : params) {
            EdoDirectionDriving helper =
                    new EdoDirectionDriving(item.taskId, dirsCallback, item.start, item.end);
            helper.execute();
        }
    }

    public static interface EdoDirsCallback {
        public void callback(String request, int resultCode, DrivingTimeResult resultObject);
    }

    public static final class DrivingTimeResult {
        public String drivingTimeString;
        /**
         * Kept as the text read from the response, which is a count of seconds.
         */
        public String drivingTimeInterval;
        public String distanceInMeter;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("drivingTimeString:").append(drivingTimeString).append(",");
            sb.append("drivingTimeInterval:").append(drivingTimeInterval).append(",");
            sb.append("distanceInMeter:").append(distanceInMeter);
            sb.append("}");
            return sb.toString();
        }
    }
}
