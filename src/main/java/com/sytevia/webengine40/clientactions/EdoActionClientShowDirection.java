/*
 * Launches map directions for a task, reading the destination and an optional start point from the
 * EDOLocation map in the task payload. showDirection is static, needs only an activity and a task,
 * and does all the work; executeInternal only supplies the host activity. It returns 0 once a map
 * intent is started. It returns -1 when the location data is missing, no start point can be found,
 * or an exception occurs.
 */
package com.sytevia.webengine40.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.sytevia.common.EdoLocationManager;
import com.sytevia.task.Task;

import java.net.URLEncoder;
import java.util.HashMap;

public class EdoActionClientShowDirection extends EdoBaseAction {


    @Override
    protected int executeInternal() {
        FragmentActivity activity = webHost.getHost();
        if (activity == null)
            return -1;

        return showDirection(activity, task);
    }

    public static int showDirection(FragmentActivity activity, Task task) {
        String encodedTo = null;
        String sourceLoc = null;

        try {
            Object obj;

            obj = task.payload.get("EDOLocation");
            if(obj != null && obj instanceof HashMap) {
                HashMap<String, Object> map = (HashMap<String, Object>)obj;
                if(map.containsKey("taskLocationKeyString"))
                {
                    // Encoded as UTF-8 so spaces and symbols survive in the query string; a space,
                    // for example, becomes +.
                    encodedTo = URLEncoder.encode(map.get("taskLocationKeyString").toString(),"UTF-8");
                }

                if(map.containsKey("taskStartLocationKeyLat") && map.containsKey("taskStartLocationKeyLong"))
                {
                    sourceLoc = map.get("taskStartLocationKeyLat")+","+map.get("taskStartLocationKeyLong");
                }

                //Get Current Location
                if(sourceLoc == null)
                {
                    // Falls back to the last location from the shared location manager; with
                    // neither source available, the method returns -1.
                    Location loc = EdoLocationManager.getInstance().getLocation();
                    if(loc!= null) {
                        sourceLoc = loc.getLatitude()+","+loc.getLongitude();
                    }
                }

                if (encodedTo != null && sourceLoc != null) {

                    try{
                        String url="geo:" + sourceLoc + "?q=" + encodedTo;
                        activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    }catch (ActivityNotFoundException ex) {

                        // If no app handles the geo: URI, the same route is opened as a web maps
                        // URL with saddr and daddr; if that also throws, the outer catch returns
                        // -1.
                        String url = "http://maps.google.com/maps?"+"saddr=" + sourceLoc+"&daddr=" + encodedTo + "&z=12&view=map";
                        activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    }

                    return 0;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }
}
