/*
 * Turns params into a one-hour calendar event starting at "reminderDate"; a missing date gives -1
 * and inserts nothing, while missing notes, location or title become empty strings.
 */
package com.sytevia.webengine40.clientactions;

import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.utils.EdoUtilities;

public class EdoActionClientAddReminder extends EdoBaseAction {

    @Override
    protected int executeInternal() {
        Object reminderDate = params.get("reminderDate");
        if (reminderDate != null) {
            // times in seconds here, converted to milliseconds below
            long dtStart = EdoUtilities.stringToDateLong(reminderDate.toString());
            // One hour in seconds: a start of 1,000,000 s ends at 1,003,600 s, passed on as
            // 1,000,000,000 and 1,003,600,000 ms.
            long dtEnd = dtStart + 3600;
            Object notes = params.get("notes");
            Object location = params.get("location");
            Object title = params.get("reminderTitle");
            if (notes == null) {
                notes = "";
            }
            if (location == null) {
                location = "";
            }
            if (title == null) {
                title = "";
            }
            EdoCalendarHelper.insertEvent(title.toString(), notes.toString(), dtStart * 1000, dtEnd * 1000,
                    location.toString(), false, 0, null);
            return 0;
        } else {
            return -1;
        }

    }
}
