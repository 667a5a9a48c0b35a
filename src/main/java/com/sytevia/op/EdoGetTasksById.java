/*
 * Requests a chosen set of tasks from the server by id and stores what comes back. execute
 * serializes the user name and id list to JSON, signs that exact body with an MD5 of body plus
 * security key, and POSTs it. The response handler gives the parsed reply to
 * TaskManager.storeTasks. It then reports either an error code or the count storeTasks returned to
 * the callback passed to the constructor.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class EdoGetTasksById
{

    /**
     * The list the caller passed is held by reference and sent as a JSON array under taskIds.
     */
    private List<String> taskIds;

    private EdoOpHelperCallback resultCallback;

    public static String TAG = "EdoServerData";

    EdoAjaxCallback ajaxCallback = new EdoAjaxCallback()
    {
        @Override
        public void callback(String url, Object object, AjaxStatus status)
        {
            onResponse(url, (String) object, status);
        }

        public void onResponse(String url, String response, AjaxStatus status)
        {
            int errorCode = 0;
            int successItems = 0;
            int resultStatus = status.getCode();
            switch (resultStatus)
            {
                case -101:
                case -102:
                case -103:
                    errorCode = -4;
                    break;
                case 200:
                {
                    try
                    {
                        // Replies of 50 characters or fewer store nothing and report 0 rather than
                        // an error.
                        if (null != response && response.length() > 0)
                        {
                            if (response != null && response.length() > 50)
                            {
                                JsonNode resultObj = EdoUtilities.jsonMapper().readTree(response);
                                // The whole parsed reply goes to storeTasks, unlike the getData
                                // flow, which passes only its genericList member.
                                successItems = TaskManager.getInstance().storeTasks(resultObj);
                            }
                        }
                        break;
                    }
                    catch (Exception e)
                    {
                        // Parse or store failures report -1.
                        e.printStackTrace();
                        errorCode = -1;
                        break;
                    }
                }
                // Every other status, including 304, counts as a failure here.
                default:
                    errorCode = -1;
                    break;
            }

            // An error code takes priority; otherwise the stored count is reported, so 5 stored
            // tasks give 5.
            final int resultObject1 = (errorCode != 0) ? errorCode : successItems;

            AQUtility.post(new Runnable()
            {
                public void run()
                {
                    resultCallback.callback(0, resultObject1, null, null);
                }

            });

        }
    };

    public EdoGetTasksById(List<String> taskIds, EdoOpHelperCallback callBack)
    {
        resultCallback = callBack;
        this.taskIds = taskIds;
    }

    public void execute()
    {
        String edoServerUrl = EdoEnvironment.getServerUrl();
        String requestUrl = (new StringBuilder()).append(edoServerUrl)
                .append("/persistence/getTasksById").toString();

        // The access-token preference is sent under the key userName.
        String userName = EdoUtilities.getPref("syteviaAccessToken");

        HashMap params = new HashMap();
        params.put("userName", userName);
        params.put("taskIds", taskIds);
        HashMap originalParams = new HashMap();
        int errorCode = -1;
        StringEntity tmpEntity = null;
        String jsonToPost = null;
        try
        {
            jsonToPost = EdoUtilities.objToJsonString(params);
            tmpEntity = new StringEntity(jsonToPost, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A serialization failure reports -1 at once and synchronously, and no request is
            // made.
            resultCallback.callback(0, errorCode, null, null);
            return;
        }

        // The %entity key makes AQuery send this entity as the raw request body instead of as form
        // fields.
        originalParams.put("%entity", tmpEntity);

        // The token is computed over the exact JSON string that is posted, so the body must not
        // change after this point.
        String requestToken = EdoUtilities.Md5((new StringBuilder()).append(jsonToPost).append(EdoEnvironment.getEdoSecurityKey()).toString());
        ajaxCallback.header("EdoRequestToken", requestToken);
        // method 1 is POST
        ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) ajaxCallback.url(requestUrl)).type(String.class)).uiCallback(false))
                .method(1)).params(originalParams);
        ajaxCallback.async(AQUtility.getContext());
    }

}
