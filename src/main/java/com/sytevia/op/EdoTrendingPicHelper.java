/*
 * Refreshes a single task of type 5454 from a remote JSON document listing a taskIconURL and
 * photoIds, at most once every REFRESH_INTERVAL seconds. execute checks the in-flight flag,
 * whether recipe 5454 is active, the refresh timer and whether the stored task was rejected
 * recently, and it keeps only the first stored task of that type. execute2 skips every check
 * except the in-flight one. ajaxCallback parses the response, saves the task through
 * saveTrendingTask and reports the result with the constructor's tag. requestInFlight is static,
 * so it blocks concurrent requests from all instances.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class EdoTrendingPicHelper {
	public final String TAG = "EdoTrendingPicHelper";
	private Task trendingTask;
	public final String API_DISCOVER = "https://s3.amazonaws.com/sytevia-user-images/trending.json";
	/**
	 * 900 seconds, compared against the "lastUpdateTrendingPic" preference, which is also stored
	 * in seconds.
	 */
	public final int REFRESH_INTERVAL = 15*60;
	private int reqId = 0;
	/**
	 * Set by the response handler: 0 for success, -4 for status -101 to -103, -1 for bad or
	 * incomplete JSON, and otherwise the raw HTTP status.
	 */
	private int resultCode;
	private EdoOpHelperCallback opCallback;
	static private boolean requestInFlight = false;
	
	private boolean isRefreshDue() {
		long lastUpdateTime = EdoUtilities.getPrefLong("lastUpdateTrendingPic");
		// Strictly greater: with the last update at 1000, a call at 1900 is not due and one at
		// 1901 is.
		if ((System.currentTimeMillis()/1000 - lastUpdateTime) > REFRESH_INTERVAL) {
			return true;
		}
		return false;
	}
	
	public void execute(){
		if (requestInFlight) {
			notifyCallback(reqId, -2, null, null);
			return;			
		}
		
		if (!RecipeManager.getInstance().isActive(5454)) {
			notifyCallback(reqId, -2, null, null);
			return;
		}
		
		if (!isRefreshDue()) {
			notifyCallback(reqId, -2, null, null);
			return;
		}
		
		EdoSmartTaskDAL smGr = EdoSmartTaskDAL.getInstance();
		List<Task> trendingPicTasks = smGr.getTasksByType(5454);
		// Keeps the first stored task as the one to update, and discards and persists every later
		// duplicate so that saving adds no second copy.
		if (null != trendingPicTasks && trendingPicTasks.size() > 0) {
			trendingTask = trendingPicTasks.get(0);
			int i = 0;
			int size = trendingPicTasks.size();
			if (size > 1) {
				//more than one, discard all except the first one
				for (i=1; i<size;i++) {
					Task duplicateTask = trendingPicTasks.get(i);
					duplicateTask.discard();
					smGr.updateTaskState(duplicateTask);					
				}				
			}
		}
		
		// With no stored task the request goes ahead, and saveTrendingTask creates the task.
		if (null != trendingTask && isStaleTask(trendingTask)) {
			notifyCallback(reqId, -2, null, null);
			return;
		}
		
		//need to issue request now
		requestInFlight = true;
		ajaxCallback.url(API_DISCOVER).type(String.class).uiCallback(false);
		ajaxCallback.async(AQUtility.getContext());
	}
	
	public void execute2(){
		if (requestInFlight) {
			notifyCallback(reqId, -2, null, null);
			return;			
		}
		EdoSmartTaskDAL smGr = EdoSmartTaskDAL.getInstance();
		List<Task> trendingPicTasks = smGr.getTasksByType(5454);
		if (null != trendingPicTasks && trendingPicTasks.size() > 0) {
			trendingTask = trendingPicTasks.get(0);
			int i = 0;
			int size = trendingPicTasks.size();
			if (size > 1) {
				//more than one, discard all except the first one
				for (i=1; i<size;i++) {
					Task duplicateTask = trendingPicTasks.get(i);
					duplicateTask.discard();
					smGr.updateTaskState(duplicateTask);					
				}				
			}
		}
		
		//need to issue request now
		requestInFlight = true;
		ajaxCallback.url(API_DISCOVER).type(String.class).uiCallback(false);
		ajaxCallback.async(AQUtility.getContext());
	}
	
	EdoAjaxCallback ajaxCallback = new EdoAjaxCallback()
	{
		@Override
		public void callback(String arg0, Object arg1, AjaxStatus arg2) {
			handleResult(arg0,(String)arg1,arg2);
		}
		
		public void handleResult(String url,String resultObject, AjaxStatus status){
			resultCode = 0;

			int statusCode = status.getCode();

			// Cleared first so that a parse failure below cannot leave later requests blocked.
			requestInFlight = false;
			if (statusCode == -101 || statusCode == -102
					|| statusCode == -103) {
				resultCode = -4;
			}else if (statusCode == 200) {
				try{
					JsonNode jsonStruct = EdoUtilities.jsonMapper().readTree(resultObject);
					// Both keys are required; otherwise nothing is saved and the result is -1.
					if (jsonStruct.has("taskIconURL") && jsonStruct.has("photoIds")) {
						HashMap<String, Object> payload = new HashMap<String, Object>();
						payload.put("taskIconURL", jsonStruct.get("taskIconURL").asText());
						
						ObjectMapper mapper = EdoUtilities.jsonMapper();
						JsonNode photoIds = jsonStruct.get("photoIds");
						List<HashMap<String, Object>> photoIdArray = new ArrayList<HashMap<String, Object>>();
						for (JsonNode e : photoIds) {
							try {
							// Each entry is converted on its own, so an entry that fails
							// conversion is dropped while the rest are kept.
							HashMap<String, Object> photoItem = mapper.convertValue(e, new TypeReference<HashMap<String, Object>>(){});
							photoIdArray.add(photoItem);
							} catch (Exception ex) {
								// skip invalid photoID
							}
						}						
						payload.put("photoIds", photoIdArray);
						saveTrendingTask(payload);
						// The refresh timer advances only after a successful save, so a failed
						// refresh is retried on the next execute.
						EdoUtilities.setPrefLong("lastUpdateTrendingPic", System.currentTimeMillis()/1000);
						resultCode = 0;
					} else {
						resultCode = -1;
					}			
				}catch(Exception ex){
					ex.printStackTrace();
					resultCode = -1;
				}
			} else {
				resultCode = statusCode;
			}

			notifyCallback(reqId, resultCode, null, null);
		}
	};
	
	private Task saveTrendingTask(HashMap<String, Object> payload) {
		
		// An existing task keeps its id, gets the new icon and photos, is put back into the
		// proposed state in group 2, and has both timestamps set to now.
		if (null != trendingTask) {
			trendingTask.payload.put("taskIconURL", payload.get("taskIconURL"));
			trendingTask.payload.put("photoIds", payload.get("photoIds"));
			
			long now = System.currentTimeMillis() / 1000;
			trendingTask.lastUpdateDate = now;
			trendingTask.lastUpdateTime = now;
			
			trendingTask.state = Task.TaskProposedState;
			trendingTask.group = 2;
			trendingTask.recurringCompletionCounter = -1;	//DO NOT Record completion
			
		} else {
			// A new task gets a random UUID, is tied to this device, and formats its title and
			// subtitle from the payload.
			trendingTask = new Task(UUID.randomUUID().toString());
			trendingTask.discover(5454);
			trendingTask.group = 2;			
			trendingTask.recurringCompletionCounter = -1;	//DO NOT Record completion

			trendingTask.payload.putAll(payload);
			
			trendingTask.formatTitle();
			trendingTask.formatSubtitle();
			
			long now = System.currentTimeMillis() / 1000;
			trendingTask.lastUpdateDate = now;
			trendingTask.lastUpdateTime = now;
			trendingTask.expiryDate = 7676526817L;
	
			trendingTask.deviceSensitive = true;
			trendingTask.deviceId = EdoUtilities.getDeviceId();
		}
		
		// persist the task
		EdoSmartTaskDAL smGr = EdoSmartTaskDAL.getInstance();
		smGr.storeSmartTask(trendingTask);
	
		return trendingTask;
	}

	public interface EdoGetServerDataCallback {
		void callback(int result);
	}
	
	
	private boolean isStaleTask(Task t) {
		// Only a rejected task can be stale, and today's 3 AM on the device clock is the boundary.
		// A task rejected at 10:00 today gives true. A task rejected yesterday at 22:00 gives true
		// at 02:00 and false at 09:00. lastUpdateTime is in seconds, hence the *1000.
		if (t.state == Task.TaskRejectedState ) {
			Calendar calendar = new GregorianCalendar();
			calendar.set(Calendar.HOUR_OF_DAY, 3);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			
			Date date3AM = calendar.getTime();
			long threeTimeMills = date3AM.getTime();
			long currentTimeMills = System.currentTimeMillis();
			
			if (t.lastUpdateTime * 1000 > threeTimeMills || currentTimeMills < threeTimeMills) {
				return true;
			} else {
				return false;
			}					
		} 
		
		return false;
	}	
	
	private void notifyCallback(final int tag, final int result, final String content, final HashMap<String, Object> entityParams) {
		 // Always posted, so even the early -2 returns reach the callback after execute has
		 // returned; a null opCallback is skipped.
		 AQUtility.post(new Runnable() {
			
			@Override
			public void run() {
				if (null != opCallback) {
					opCallback.callback(tag, result, content, entityParams);
				}
			}
		});
	}
	
	public EdoTrendingPicHelper(int tag, EdoOpHelperCallback callBack) {
		reqId = tag;
		opCallback = callBack;
	}

}
