/*
 * Sends one JSON-RPC 2.0 "unscheduleMultipleActions" request with the user's access token, naming
 * each given task by taskId and streamId, and reports the result once to the callback under reqId.
 * getInstance returns a new object each time, so setReqId and setCallback must be called on that
 * same object before execute.
 */
package com.sytevia.op;

import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

public final class EdoUnscheduleActions {
	public final String TAG = "Calendar";

	private EdoOpHelperCallback opCallback;
	
	private int reqId;
	
	public EdoUnscheduleActions() {
		reqId = 0;
	}
	
	public static EdoUnscheduleActions getInstance() {
		return new EdoUnscheduleActions();
	}

	public void setReqId(int id) {
		reqId = id;
	}

	public void setCallback(EdoOpHelperCallback opCallback) {
		this.opCallback = opCallback;
	}
	
	
	public void execute(List<Task> taskList){
		String apiEndpoint = EdoEnvironment.getServerUrl();
		// Same endpoint as the single-task helper; the "method" field below selects the bulk
		// operation.
		String url = apiEndpoint + "/execution/executeActions/scheduleAction";
		
		//build the entity string
		HashMap<String,Object> body = new HashMap<>();
		

		body.put("accessToken", UserManager.getInstance().getEdoAccessToken());
		List<HashMap<String, Object>> pairList = new ArrayList<HashMap<String,Object>>();
		// taskList must not be null; an empty list sends an empty "taskList".
		for(Task task: taskList){
			HashMap<String, Object> pair = new HashMap<String, Object>();
			pair.put("taskId",  task.taskId);
			pair.put("streamId",  task.streamId);
			pairList.add(pair);
		}
		
		body.put("taskList", pairList);
		
		
		// build the request body json string
		HashMap<String,Object> post = new HashMap<>();
		post.put("id", 1);
		post.put("jsonrpc", "2.0");
		post.put("method", "unscheduleMultipleActions");
		post.put("params", body);
		
		String postJsonString = EdoUtilities.objToJsonString(post);
		
		StringEntity entity;
		try {
			
			entity = new StringEntity(postJsonString,"UTF-8");
		
		} catch (Exception ex) {
			ex.printStackTrace();
            // opCallback is cleared after its call, so each instance reports at most once.
            if (opCallback != null) {
                opCallback.callback(reqId, -1, null, null);
                opCallback = null;
            }
            return;
		}
			
		HashMap<String, Object> params = new HashMap<>();
		params.put("%entity", entity);
		
		// async call
		EdoAjaxCallback ajaxCallback = new StoreDataAjaxCallback();
		// AQuery sends the "%entity" value as the raw POST body.
		ajaxCallback.url(url).type(String.class).uiCallback(true).params(params);
		ajaxCallback.async(AQUtility.getContext());
		
	}
	
	/**
	 * Maps the status to 0 for 200, -4 for -101 to -103 and -1 otherwise. The response body is
	 * never read, so a 200 counts as success whatever it contains.
	 */
	public class StoreDataAjaxCallback extends EdoAjaxCallback {

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            String msg = status.getMessage();
            int statusCode = status.getCode();
            Log.d(TAG, "unscheduleMultipleActions Callback: " + statusCode + " " + msg);
            int result = -1;
            if (statusCode == 200) {
                result = 0;
            } else if (statusCode == -101 || statusCode == -102
                    || statusCode == -103) {
                result = -4;
            }

            if (opCallback != null) {
                opCallback.callback(reqId, result, null, null);
                opCallback = null;
            }
        }
    }	
	
}
