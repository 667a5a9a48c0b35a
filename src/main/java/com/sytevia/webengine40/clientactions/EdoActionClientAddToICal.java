/*
 * Creates or updates a device calendar event from the "cal*" params, then stores the event id
 * under "currentCalEventId" in the task payload and saves the task, so a rerun of the same task
 * edits that event instead of adding another. The eventId and eventInserted fields carry the
 * outcome from executeInternal to revert, which deletes the event only if this run inserted it.
 * Invitees arrive as a JSON array and are turned into string maps for the calendar helper.
 */
package com.sytevia.webengine40.clientactions;

import android.content.Context;
import android.net.Uri;

import com.androidquery.util.AQUtility;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoActionClientAddToICal extends EdoBaseAction {

    long eventId;
    boolean eventInserted;

    @Override
    protected int executeInternal() {
        Object userWantIt = params.get("addToiCal");
        // A missing "addToiCal" counts as yes, as do "on", "true" and "1"; any other value skips
        // the calendar and returns 0 with the toast text "Added".
        if(userWantIt == null || userWantIt.toString().equals("on") ||
                userWantIt.toString().equals("true") || userWantIt.toString().equals("1")){
            Object title = params.get("calTitle");
            Object startTimeStr = params.get("calStartTime");
            Object endTimeStr = params.get("calEndTime");
            Object notes = params.get("calNotes");
            Object location = params.get("calLocation");

            if(startTimeStr != null){

                long startDate = 0;
                try {
                    // Parsed times are scaled by 1000 into milliseconds; an unparsable start
                    // returns -1 before anything is written.
                    startDate = EdoUtilities.stringToDateLong(startTimeStr.toString()) * 1000;
                } catch (Exception e) {
                    EdoLog.e("EdoClientAction", "Failed to parse startDate while addToiCal");
                    return -1;
                }

                long endData = 0;
                if(endTimeStr != null){
                    try {
                        endData = EdoUtilities.stringToDateLong(endTimeStr.toString()) * 1000;
                    } catch (Exception e) {
                        EdoLog.e("EdoClientAction", "Failed to parse endDate while addToiCal");
                        endData = 0;
                    }
                }else{
                    EdoLog.e("EdoClientAction", "Failed for endDate == null while addToiCal");
                }

                // A missing, unparsable or zero end falls back to one hour after the start: a
                // start of 1,700,000,000,000 ms gives an end of 1,700,003,600,000.
                if (endData == 0){
                    endData = startDate + 3600 * 1000;
                }

                if(title == null){
                    title = "";
                }

                if(notes == null){
                    notes = "";
                }

                if(location == null){
                    location = "";
                }

                Object attendees = params.get("invitees");
                List<HashMap<String , String>> attendeeList = null;

                if ( attendees != null ) {
                    attendeeList = parseInvitees(attendees.toString());
                }
                long currentEventId = 0;
                // A stored id that is absent or not numeric leaves 0, which forces an insert
                // below.
                if (task.payload != null) {
                    Object tmpObj = task.payload.get("currentCalEventId");
                    if (tmpObj != null) {
                        try {currentEventId = Long.parseLong(tmpObj.toString());} catch (Exception e) {EdoLog.e("EdoClientAction", "Parse \"currentCalEventId\" error");}
                    }
                }

                String result;

                Context context = AQUtility.getContext();

                // An event removed from the calendar since the last run fails the existence check,
                // so it is inserted again rather than updated.
                if (currentEventId != 0 && EdoCalendarHelper.isEventExist(context, currentEventId)) {
                    result = EdoCalendarHelper.updateEvent(currentEventId, title.toString(), notes.toString(), startDate, endData,
                            location.toString(), false, 0, attendeeList);
                } else {
                    result = EdoCalendarHelper.insertEvent(title.toString(), notes.toString(), startDate, endData,
                            location.toString(), false, 0, attendeeList);
                    // Set even when the insert yields no result; revert still needs eventId above
                    // 0, which only a parsed result provides.
                    eventInserted = true;
                }

                if(result != null){
                    boolean updatePayload = false;

                    try {
                        // The helper's result is read as a URI whose last path segment is the
                        // numeric event id, so a path ending in "/42" gives 42; a null payload or
                        // a non-numeric segment lands in the catch and the task is not saved.
                        eventId = Long.parseLong(Uri.parse(result).getLastPathSegment());
                        task.payload.put("currentCalEventId", eventId);
                        updatePayload = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        EdoLog.e("EdoClientAction", "Failed to update task.payload for currentCalEventId");
                    }

                    if (updatePayload) {
                        EdoSmartTaskDAL.getInstance().updateTaskPayload(task);
                    }
                }

                // Returns 0 even when the helper returned null and no id was recorded.
                return 0;

            }else{
                return -1;
            }
        }else{
            EdoLog.d("EdoClientAction", "add to iCal is unchecked");
            toastMsg = "Added";
            return 0;
        }

    }

    @Override
    public void revert() {
        if(eventInserted && eventId > 0){
            EdoCalendarHelper.deleteEvent(eventId);
        }
    }

    /**
     * Each element of a JSON array becomes a string map; a non-array root gives an empty list, and
     * a parse error is printed and returns whatever was collected before it.
     */
    private List<HashMap<String , String>> parseInvitees(String jsonString) {
        ObjectMapper objectMapper = EdoUtilities.jsonMapper();

        List<HashMap<String , String>> invitees = new ArrayList<HashMap<String, String>>();

        try {
            JsonNode rootNode = objectMapper.readTree(jsonString);
            if (rootNode != null) {
                if ( rootNode.isArray() ) {
                    for (JsonNode attendeeNode : rootNode) {
                        HashMap<String, String> inviteeInfo = objectMapper.convertValue(attendeeNode, new TypeReference<HashMap<String, String>>() {
                        });
                        EdoLog.v("EdoClientAction" , "Attendee : " + inviteeInfo.toString());

                        invitees.add(inviteeInfo);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return invitees;
    }

}
