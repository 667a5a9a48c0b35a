/*
 * Opens an event in the device calendar. It looks the event up first by a numeric eventId and, if
 * that fails, by the eventIdentifier sync id. Optional dueDate and endDate parameters, in seconds,
 * are passed to the calendar in milliseconds. When instId is given, that particular instance must
 * exist before the calendar is shown. Any lookup failure shows a not-found alert. A missing host
 * activity returns -1; otherwise the method returns -13, whether or not an event was shown.
 */
package com.sytevia.webengine40.clientactions;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.calendar.EdoInstance;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;

public class EdoActionClientShowCalendarEvent extends EdoBaseAction {

    @Override
    protected int executeInternal() {
        FragmentActivity activity = webHost.getHost();
        if (activity == null)
            return -1;

        // -1 is the not-found marker that every later step tests.
        long eventId = -1;
        long dueDate = 0;
        long endDate = 0;

        Object paramValue = params.get("eventId");
        if (paramValue != null && paramValue.toString().length() > 0) {
            try {
                eventId = Long.parseLong(paramValue.toString());
            } catch (Exception e) {
                EdoLog.e("EdoClientAction", "Invalid event id");
            }
            
            // An id that parses but no longer names an existing event is reset, so the sync id
            // lookup gets a chance.
            if (eventId != -1 && !EdoCalendarHelper.isEventExist(activity, eventId))
                eventId = -1;
        }

        if (eventId == -1) {
            paramValue = params.get("eventIdentifier");
            EdoLog.d("EdoClientAction", "syncId : " + paramValue);

            if (paramValue != null && !TextUtils.isEmpty(paramValue.toString()) ) {
                eventId = EdoCalendarHelper.getEventIdBySyncId(activity, paramValue.toString());  
            }

            if (eventId == -1)
                EdoLog.e("EdoClientAction", "Invalid syncId");
        }

        // Both parses share one try, so a bad dueDate leaves endDate unread, and any value not
        // parsed stays 0.
        if (eventId != -1) {
            try {
                paramValue = params.get("dueDate");
                if (paramValue != null) {
                	dueDate = Long.parseLong(paramValue.toString());
                }

                paramValue = params.get("endDate");
                if (paramValue != null) {
                 	endDate = Long.parseLong(paramValue.toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            EdoInstance instance = new EdoInstance();
            paramValue = params.get("instId");
            if (paramValue != null) {
                try {
                    // A non-numeric instId is caught here and nothing is shown, not even the
                    // alert.
                    instance.instId = Long.parseLong(paramValue.toString());
                    instance.dueDate = dueDate;
                    instance.endDate = endDate;
                    instance.eventId = eventId;
                    // Times arrive in seconds and are multiplied by 1000, so a dueDate of 90 is
                    // passed as 90000 ms.
                    if (EdoCalendarHelper.isInstanceExist(activity, instance))
                        EdoCalendarHelper.showCalendar(activity, eventId, dueDate * 1000, endDate * 1000);
                    else
                        EdoDialogHelper.alert(activity, R.string.err_calendar_not_found);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (EdoCalendarHelper.isEventExist(activity, eventId)) {
                    EdoCalendarHelper.showCalendar(activity, eventId, dueDate * 1000, endDate * 1000);
                } else {
                    EdoDialogHelper.alert(activity, R.string.err_calendar_not_found);
                }
            }
        } else {
            EdoDialogHelper.alert(activity, R.string.err_calendar_not_found);
        }

        return -13;
    }
}
