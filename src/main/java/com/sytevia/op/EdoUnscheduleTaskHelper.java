/*
 * Asks the server to unschedule one task's action with a JSON-RPC 2.0 "unscheduleAction" request
 * carrying the access token, taskId, the task type as doId, streamId and actionId. execute builds
 * and posts the request. StoreDataAjaxCallback maps the response to a result, passes on any error
 * message from the body, and reports to the callback at most once under reqId.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class EdoUnscheduleTaskHelper {
    public final String TAG = "Calendar";
    private Task task;
    private int reqId;

    private EdoOpHelperCallback opCallback;

    public EdoUnscheduleTaskHelper(Task itemTask, EdoOpHelperCallback callBack) {
        reqId = 0;
        task = itemTask;
        opCallback = callBack;
    }

    public void setReqId(int id) {
        reqId = id;
    }

    public void execute() {
        String apiEndpoint = EdoEnvironment.getServerUrl();
        String url = apiEndpoint + "/execution/executeActions/scheduleAction";

        // build the entity string
        HashMap<String, Object> body = new HashMap<>();

        body.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        body.put("taskId", task.taskId);
        body.put("doId", task.taskType);
        body.put("streamId", task.streamId);

        int actionId = 0;
        // The payload's "taskAction" wins if its text parses as an int, so "12" gives 12. A value
        // that does not parse, or parses to 0, falls back to task.taskAction. If that is 0 too,
        // actionId is sent as an empty string.
        if (task.payload.containsKey("taskAction")) {
            Object taskActionObj = task.payload.get("taskAction");
            try {
                actionId = Integer.parseInt(taskActionObj.toString());
            } catch (Exception e) {
                // not a number, fall back to the task's action
            }
        }

        if (actionId == 0) {
            actionId = task.taskAction;
        }

        if (actionId != 0) {
            body.put("actionId", actionId);
        } else {
            body.put("actionId", "");
        }

        // build the request body json string
        HashMap<String, Object> post = new HashMap<>();
        post.put("id", 1);
        post.put("jsonrpc", "2.0");
        post.put("method", "unscheduleAction");
        post.put("params", body);

        String postJsonString = EdoUtilities.objToJsonString(post);

        StringEntity entity;
        try {

            entity = new StringEntity(postJsonString, "UTF-8");

        } catch (Exception ex) {
            // A failed entity build reports -1 and sends nothing.
            ex.printStackTrace();
            if (opCallback != null) {
                opCallback.callback(reqId, -1, null, null);
                opCallback = null;
            }
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", entity);

        // async call
        EdoAjaxCallback ajaxCallback = new StoreDataAjaxCallback();
        ajaxCallback.url(url).type(String.class).uiCallback(true).params(params);
        ajaxCallback.async(AQUtility.getContext());

    }

    public class StoreDataAjaxCallback extends EdoAjaxCallback {

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            status.getMessage();
            int statusCode = status.getCode();
            String errorMsg = null;
            int result = -1;
            // HTTP 200 yields result 0 even when the JSON-RPC body holds an "error". In that case
            // the error's "message" is passed as the content argument, so callers tell that
            // failure apart through it.
            if (statusCode == 200) {
                // this api may return an error in the response body
                result = 0;
                if (object != null && object.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(object);
                        // An "error" that is not an object makes errorInfo null; the next call
                        // then throws and is caught, leaving errorMsg null.
                        if (json.has("error")) {
                            JSONObject errorInfo = json.optJSONObject("error");
                            String message = errorInfo.optString("message");
                            errorMsg = message;
                        }
                    } catch (Exception ex) {
                        // parse failed, ignore
                    }
                }
            } else if (statusCode == -101 || statusCode == -102
                    || statusCode == -103) {
                result = -4;
            }

            // Cleared after the call, so a second response on the same instance reports nothing.
            if (opCallback != null) {
                opCallback.callback(reqId, result, errorMsg, null);
                opCallback = null;
            }
        }
    }

}
