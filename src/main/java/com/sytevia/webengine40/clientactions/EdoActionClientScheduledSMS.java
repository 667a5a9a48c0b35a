/*
 * Builds a scheduled entity for an SMS to be sent at a given time and hands it to the scheduling
 * helper. Returns 0 on success and -1 if reading the parameters or scheduling throws.
 */
package com.sytevia.webengine40.clientactions;

import android.support.v4.app.FragmentActivity;

import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.schedule.EdoScheduledHelper;

public class EdoActionClientScheduledSMS extends EdoBaseAction {

    @Override
    protected int executeInternal() {

        int result;

        try {
            FragmentActivity activity = webHost.getHost();

            String smsTo = (String) params.get("smsTo");
            String smsText = (String) params.get("smsText");
            // Unboxing throws if time is missing or not a Long, and the catch turns that into -1.
            long st = (Long) params.get("time");

            EdoScheduledEntity entity = new EdoScheduledEntity();
            entity.taskId = task != null ? task.taskId : String.valueOf(System.currentTimeMillis());
            entity.time = st;
            // The type is written as the number 2 and the other values are escaped, so text such
            // as say "hi" becomes say \"hi\" and the JSON stays valid.
            entity.params = String.format("{\"type\":\"%s\",\"smsTo\":\"%s\",\"smsText\":\"%s\"}", 2, escapeJson(smsTo), escapeJson(smsText));

            EdoScheduledHelper.schedule(activity, entity);

            result = 0;

        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }

    // Escapes a value for use inside a JSON string literal; null stays null
    private static String escapeJson(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
