package com.sytevia.op;

import android.text.TextUtils;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * Sends a JSON-RPC scheduleAction call for one task (its payload carries scheduledDate and
 * enabledActionIds), the counterpart of EdoUnscheduleTaskHelper. The callback, when given, fires
 * once with 0 (HTTP 200), -4 (network) or -1.
 */
public final class EdoScheduleTaskHelper {
    public final String TAG = "Calendar";
    private Task task;

    private EdoOpHelperCallback opCallback;

    public EdoScheduleTaskHelper(Task itemTask, EdoOpHelperCallback callBack) {
        task = itemTask;
        opCallback = callBack;
    }

    public void execute() {
        String url = EdoEnvironment.getServerUrl() + "/execution/executeActions/scheduleAction";

        HashMap<String, Object> body = new HashMap<>();
        body.put("accessToken", UserManager.getInstance().getEdoAccessToken());
        body.put("doId", task.taskType);
        body.put("taskId", task.taskId);
        body.put("payload", task.payload);
        if (!TextUtils.isEmpty(task.streamId)) {
            body.put("streamId", task.streamId);
        }

        HashMap<String, Object> post = new HashMap<>();
        post.put("id", 1);
        post.put("jsonrpc", "2.0");
        post.put("method", "scheduleAction");
        post.put("params", body);

        StringEntity entity;
        try {
            entity = new StringEntity(EdoUtilities.objToJsonString(post), "UTF-8");
        } catch (Exception ex) {
            EdoLog.e(TAG, "scheduleAction", ex);
            notifyResult(-1);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", entity);

        EdoAjaxCallback ajaxCallback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                int statusCode = status.getCode();
                if (statusCode == 200) {
                    notifyResult(0);
                } else if (statusCode == -101 || statusCode == -102 || statusCode == -103) {
                    notifyResult(-4);
                } else {
                    notifyResult(-1);
                }
            }
        };
        ajaxCallback.url(url).type(String.class).uiCallback(true).params(params);
        ajaxCallback.async(AQUtility.getContext());
    }

    private void notifyResult(int result) {
        if (opCallback != null) {
            opCallback.callback(0, result, null, null);
            opCallback = null;
        }
    }
}
