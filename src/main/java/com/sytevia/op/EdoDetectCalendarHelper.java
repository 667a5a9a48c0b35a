/*
 * Sends a list of calendar tasks to the service's /service/calendar endpoint as a JSON-RPC 2.0
 * "detect" request. execute stores the tasks and starts an AsyncTask that builds the request body
 * in the background. Back on the main thread, the task either reports -2 when there is no body or
 * hands the body to AQuery for an asynchronous send. The reply handler maps 200 to 0, -101 to -103
 * to -4 and anything else to -1, and passes the raw JSON reply to the callback.
 */
package com.sytevia.op;

import android.os.AsyncTask;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

public final class EdoDetectCalendarHelper {
	public final String TAG = "Calendar";

	/**
	 * The flag is static, so it is shared by every instance, and a second helper is refused while
	 * another is building its body. It is cleared once the request is handed to AQuery, not when
	 * the reply arrives.
	 */
	private static boolean running = false;
	
	private EdoOpHelperCallback callback;
	private EdoAjaxCallback ajaxCallback;
	private List<Task> tasks;
	
	public EdoDetectCalendarHelper(EdoOpHelperCallback callBack) {
		this.ajaxCallback = new EdoAjaxCallback() {
			@Override
			public void callback(String url,
					Object object,
					AjaxStatus status) {
				handleResponse(url,
						(String) object,
						status);
			}

			public void handleResponse(String url, String json,
					AjaxStatus status) {
				int statusCode = status.getCode();
				int resultCode = -1;
				if (statusCode == 200) {
					resultCode = 0;
				} else if (statusCode == -101 || statusCode == -102 || statusCode == -103) {
					resultCode = -4;
				}
				// Because uiCallback(false) is set, this callback is not delivered on the UI
				// thread.
				EdoDetectCalendarHelper.this.callback.callback(0, resultCode, json, null);
			}
		};
		callback = callBack;
	}

	/**
	 * An AsyncTask instance can be executed only once, so calling execute twice on the same helper
	 * fails even after running is cleared. Use a new helper for each run.
	 */
	private AsyncTask<Void, Integer, String> detectTask = new AsyncTask<Void, Integer, String>() {

		protected String doInBackground(Void... params) {
			return detectInBackground(params);
		}

		protected void detectPostExecute(String request) {
			sendToServer(request);
		}

		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected void onPostExecute(String result) {
			detectPostExecute(result);
		}


		protected String detectInBackground(Void... params) {
			String request = buildRequestBody(tasks);
			return request;
		}

		protected void sendToServer(String request) {
			String svcUrl = EdoEnvironment.getServiceUrl() + "/service/calendar";
			// buildRequestBody returns null for a null or empty task list or for a logged-out
			// user, and each of these cases is reported as -2.
			if (request == null) {
				callback.callback(0, -2, null, null);
				running = false;
				return;
			}
			StringEntity entity;
			try {
				entity = new StringEntity(request, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				callback.callback(0, -1, null, null);
				running = false;
				return;
			}
			HashMap<String, Object> params = new HashMap<String, Object>();
			// Under the %entity key, AQuery sends this entity as the raw request body instead of
			// form parameters.
			params.put("%entity", entity);
			((AjaxCallback) ((AjaxCallback) ((AjaxCallback) ajaxCallback.url(svcUrl)).type(String.class))
					.uiCallback(false)).params(params);
			ajaxCallback.async(AQUtility.getContext());
			running = false;
		}

	};

	public void execute(List<Task> tasks) {
		if (running) {
			EdoLog.w(TAG, "DetectCalendarData is on going.");
			callback.callback(0, -2, null, null);
			return;
		} 
		
		// The list is read later on the background thread, so it should not be changed until the
		// body is built.
		this.tasks = tasks;
		detectTask.execute();
	}

	/**
	 * Each task becomes a map with title and taskId, plus eventId, notes, host and location from
	 * the payload, each set to an empty string when absent. attendees is included only when
	 * present. For example, a task with an empty payload yields title, taskId and four empty
	 * strings.
	 */
	private String buildTasksJson(List<Task> tasks){
		List<HashMap<String,Object>> params = new ArrayList<HashMap<String,Object>>();
		for(Task t:tasks){
			HashMap<String, Object> taskParams = new HashMap<String, Object>();
			taskParams.put("title",t.title);
			taskParams.put("taskId", t.taskId);
			Object eventId = t.payload.get("eventId");
			if(eventId!=null){
				taskParams.put("eventId",eventId);
			}else{
				taskParams.put("eventId","");
			}
			Object notes = t.payload.get("notes");
			if(notes!=null){
				taskParams.put("notes",notes);
			}else{
				taskParams.put("notes","");
			}
			Object host = t.payload.get("host");
			if(host!=null){
				taskParams.put("host",host);
			}else{
				taskParams.put("host","");
			}
			Object location = t.payload.get("location");
			if(location!=null){
				taskParams.put("location",location);
			}else{
				taskParams.put("location","");
			}
			Object attendees = t.payload.get("attendees");
			if(attendees!=null){
				taskParams.put("attendees",attendees);
			}
			params.add(taskParams);
		}
		return EdoUtilities.objToJsonString(params);
	}
	private String buildRequestBody(List<Task> tasks) {		
		if (tasks == null || tasks.size() == 0) {
			return null;
		}
		String request = null;
		UserManager um = UserManager.getInstance();
		if (!um.isLogined()) {
			return null;
		}
		String tasksJson = buildTasksJson(tasks);
		int sequenceId = um.getSequenceId();
		// The envelope is built by hand: method "detect", id 1, jsonrpc "2.0", and params holding
		// sequenceId, optional start coordinates and the tasks array. Only the tasks array goes
		// through the JSON serializer.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"method\":").append("\"detect\"");
		sb.append(",\"id\":").append("1");
		sb.append(",\"jsonrpc\":").append("\"2.0\"");
		sb.append(",\"params\":");
		sb.append("{");
		sb.append("\"sequenceId\":"+sequenceId);
		EdoLocationManager.EdoLocation loc = EdoLocationManager.getInstance().getEdoLoc();
		// Coordinates are added only when a current location is known, and otherwise both keys are
		// left out.
		if(loc!=null){
			sb.append(",\"taskStartLocationKeyLat\":"+loc.latitude);
			sb.append(",\"taskStartLocationKeyLong\":"+loc.longitude);
		}
		sb.append(",\"tasks\":"+tasksJson);
		sb.append("}");
		sb.append("}");
		request = sb.toString();
		return request;
	}
	
}
