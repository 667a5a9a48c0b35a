/*
 * Builds JSON-RPC 2.0 requests for one server action and posts them asynchronously to the Edo
 * server, reporting the outcome through an EdoOpHelperCallback. execute picks the route by action
 * id: ids of 50 and above are sent as a scheduleAction for a task, and lower ids are looked up in
 * RecipeManager and sent to executeActions with their resolved parameters. Both routes share
 * executeCallback, which reduces the HTTP and JSON reply to a status code and message and hands it
 * to opCallback together with requestId. cancelTask posts an unscheduleAction to the schedule
 * endpoint, and its reply goes to cancelCallback instead.
 */
package com.sytevia.webengine40;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Action;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class EdoDoServerAction {
    static final String TAG = EdoDoHelper.class.getSimpleName();

    /**
     * Echoed back unchanged in every opCallback call so the caller can match replies to requests;
     * it stays 0 for instances built by the constructors that take no request id.
     */
    private int requestId = 0;

    private EdoOpHelperCallback opCallback = null;
    private int actionId;
    private Task task;
    private HashMap<String, Object> params;
    /**
     * Set only by the constructor that takes it; nothing in this class calls it, and
     * getCallbackFunc only hands it back.
     */
    private String callbackFunc;


    public EdoDoServerAction (int requestId, int actionId, Task task, HashMap<String, Object> params, EdoOpHelperCallback opCallBack) {
        super();
        this.requestId = requestId;
        this.actionId = actionId;
        this.task = task;
        this.params = params;
        this.opCallback = opCallBack;
    }

    public EdoDoServerAction (int actionId, Task task, HashMap<String, Object> params, EdoOpHelperCallback opCallBack) {
        super();
        this.actionId = actionId;
        this.task = task;
        this.params = params;
        this.opCallback = opCallBack;
    }

    public EdoDoServerAction(int actionId, HashMap<String, Object> params, String callbackFunc) {
        super();
        this.actionId = actionId;
        this.params = params;
        this.callbackFunc = callbackFunc;

    }

    public void execute() {
        // Example: an actionId of 50 or 75 takes the scheduling route, while 49 resolves a recipe
        // action and executes it directly.
        if (actionId >= 50) {
            sendScheduleAction();
        } else {
            sendExecuteActions();
        }
    }

    /**
     * Replaces any callback given to a constructor, so the instance built without one can still
     * report its result.
     */
    public void execute(EdoOpHelperCallback opCallback) {
        this.opCallback = opCallback;
        execute();
    }

    private void sendScheduleAction() {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("id", "1");
        body.put("jsonrpc", "2.0");
        body.put("method", "scheduleAction");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        // Without a task the ids and payload come from the constructor's params map; with a task
        // its type, id, payload and stream are used, and streamId is only sent when one is
        // present.
        if (task == null) {
            params.put("doId", this.params.get("doId"));
            params.put("taskId", this.params.get("taskId"));
            params.put("payload", this.params.get("payload"));
            if (this.params.containsKey("streamId")) {
                params.put("streamId", this.params.get("streamId"));
            }
        } else {
            params.put("doId", task.taskType);
            params.put("taskId", task.taskId);
            params.put("payload", task.payload);
            if (!TextUtils.isEmpty(task.streamId)) {
                params.put("streamId", task.streamId);
            }
        }
        body.put("params", params);

        try {
            String postData = EdoUtilities.objToJsonString(body);
            String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";
            StringEntity entityBody = new StringEntity(postData, "UTF-8");
            HashMap<String, Object> params2 = new HashMap<String, Object>();
            params2.put("%entity", entityBody);
            // The JSON body goes under the "%entity" key, which AQuery treats as the raw request
            // entity rather than as form fields.
            executeCallback.url(url).type(String.class).params(params2);
            executeCallback.async(AQUtility.getContext());
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building or starting the request is reported at once with status -1
            // and the exception message, and no HTTP reply follows.
            if (opCallback != null)
                opCallback.callback(requestId, -1, e.getMessage(),
                        null);
        }
    }

    private void sendExecuteActions() {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("userName", UserManager.getInstance().getEdoAccessToken());

        ArrayList<HashMap<String, Object>> actions = new ArrayList<HashMap<String, Object>>();
        // When no recipe action exists for this id, nothing is posted and opCallback is never
        // called.
        Action action = RecipeManager.getInstance().actionForId(String.valueOf(actionId));
        if (action != null) {
            try {
                String methodName = action.methodName;
                HashMap<String, String> parameters = resolveParameters(action.parameters);

                HashMap<String, Object> actionObj = new HashMap<String, Object>();
                actionObj.put("id", actionId);
                actionObj.put("jsonrpc", "2.0");
                actionObj.put("method", methodName);
                actionObj.put("params", parameters);

                actions.add(actionObj);
            } catch (Exception e) {
                EdoLog.d(TAG, "JSON parse error when building action", e);
            }

            try {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("doId", this.task.getTaskId());
                params.put("actions", actions);
                // Adds the userName entry, which carries the Edo access token, alongside doId and
                // actions at the top level of the body.
                params.putAll(body);

                String postData = EdoUtilities.objToJsonString(params);

                HashMap<String, Object> params2 = new HashMap<String, Object>();
                params2.put("%entity", new StringEntity(postData, "UTF-8"));
                executeCallback.url(EdoEnvironment.getServerUrl()
                        + "/execution/executeActions").type(String.class)
                        .params(params2);
                executeCallback.async(AQUtility.getContext());
            } catch (Exception e) {
                e.printStackTrace();
                opCallback.callback(requestId, -1, null, null);
            }
        }
    }

    public void cancelTask() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Needs a task, since its id, type, stream and payload are read directly; actionId is
        // added only when the payload has a taskAction entry.
        params.put("taskId", task.taskId);
        params.put("doId", task.taskType);
        params.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        if (!TextUtils.isEmpty(task.streamId)) {
            params.put("streamId", task.streamId);
        }
        if (task.payload.containsKey("taskAction")) {
            params.put("actionId", task.payload.get("taskAction"));
        }

        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("id", 1);
        body.put("jsonrpc", "2.0");
        body.put("method", "unscheduleAction");
        body.put("params", params);


        // Cancelling posts to the same URL as scheduling and is told apart only by the
        // unscheduleAction method name.
        String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";
        try {
            String postData = EdoUtilities.objToJsonString(body);
            StringEntity entityBody = new StringEntity(postData, "UTF-8");

            HashMap<String, Object> params2 = new HashMap<String, Object>();
            params2.put("%entity", entityBody);
            cancelCallback.url(url).type(String.class).params(params2);
            cancelCallback.async(AQUtility.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    EdoAjaxCallback executeCallback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, Object html, AjaxStatus status) {
            handleExecuteResponse(url, (String) html, status);
        }

        // Maps the reply to a status code: a 200 reply whose result code is 0 or in 200 to 299, or
        // that has neither error nor result, gives 0; network codes -101 to -103 give -4;
        // everything else stays -1. For example, a result code of 204 yields 0, while a result
        // code of 500 yields -1 with that result's message.
        public void handleExecuteResponse(String url, String html,
                                          AjaxStatus status) {
            String message = status.getMessage();
            int status2 = status.getCode();
            int statusCode = -1;
            String errorMsg = "";
            if (status2 == 200) {
                // An empty 200 body, or one that fails to parse as JSON, leaves the status at -1
                // with an empty message.
                if (html != null && html.length() > 0) {
                    try {
                        JSONObject jsObj = new JSONObject(html);
                        if (jsObj.has("error")) {
                            JSONObject errorObj = jsObj
                                    .optJSONObject("error");
                            errorMsg = errorObj.optString("message");

                        } else if (jsObj.has("result")) {
                            JSONObject result = jsObj
                                    .optJSONObject("result");
                            int code = result.optInt("code");
                            if (code == 0 || (code >= 200 && code <= 299)) {
                                statusCode = 0;
                            } else {
                                errorMsg = result.optString("message");
                            }
                        } else {
                            statusCode = 0;
                        }

                    } catch (Exception e) {
                    }
                }
            } else if (status2 == -101 || status2 == -102 || status2 == -103)  {
                // network failure codes
                statusCode = -4;
            }
            opCallback.callback(requestId, statusCode, errorMsg, null);

        }
    };

    EdoAjaxCallback cancelCallback = new EdoAjaxCallback() {

        @Override
        public void callback(String url, Object html, AjaxStatus status) {
            handleCancelResponse(url, (String) html, status);
        }

        // Parses the reply only to read an error message; it never calls opCallback, so the caller
        // gets no result for a cancel.
        public void handleCancelResponse(String url, String html,
                                          AjaxStatus status) {
            String message = status.getMessage();
            if (status.getCode() == 200 && html != null && html.length() > 0) {
                try {
                    JSONObject jsObj = new JSONObject(html);
                    if (jsObj.has("error")) {
                        JSONObject errorObj = jsObj
                                .optJSONObject("error");
                        String errorMsg = errorObj.optString("message");
                    }
                } catch (Exception e) {
                }
            }

        }
    };

    /**
     * Turns each parameter name of a recipe action into a value keyed by that same name. Names
     * ending in AccessToken or TokenSecret take the prefix as a service and ask PermissionManager
     * for that token, with "fb" mapped to "Facebook"; for example "fbAccessToken" becomes
     * accessToken("Facebook") and "twitterTokenSecret" becomes tokenSecret("twitter"). Any other
     * name is looked up in the payload map from the constructor's params.
     */
    private HashMap<String, String> resolveParameters(ArrayList<String> parms) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        if (parms != null) {
            for (String param : parms) {
                String value = "";
                String service = null;
                boolean isAccessToken = false;
                if (param.endsWith("AccessToken")) {
                    service = param.substring(0, param.length()
                            - "AccessToken".length());
                    isAccessToken = true;
                } else if (param.endsWith("TokenSecret")) {
                    service = param.substring(0, param.length()
                            - "TokenSecret".length());
                } else {
                    try {
                        // A missing payload, a missing key or a payload that is not a HashMap
                        // throws here, is caught, and leaves the value as an empty string.
                        value = "";
                        if (params != null) {
                            Object payload = params.get("payload");
                            value = ((HashMap)payload).get(param).toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (service != null) {
                    if (service.equals("fb")) {
                        service = "Facebook";
                    }
                    if (isAccessToken) {
                        value = PermissionManager.getInstance().accessToken(
                                service);
                    } else {
                        value = PermissionManager.getInstance().tokenSecret(
                                service);
                    }
                }

                parameters.put(param, value);
            }

        }
        return parameters;
    }

    public int getActionId() {
        return actionId;
    }

    public String getCallbackFunc() {
        return callbackFunc;
    }
}
