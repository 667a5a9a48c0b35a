/*
 * Runs as a sticky background service that loads app data when created and schedules a delayed
 * prompt alarm and an hourly discovery broadcast. It also handles start commands tagged with a
 * message type: reload, local discovery, or push message. Push messages that need task details are
 * queued and sent in batches to dataServiceImpl.getPushTasks. tasksCallback turns each batch's
 * results into notifications and then starts the next batch, so pendingPushContents and
 * isFetchingTasks let a new batch begin only after the previous one has called back.
 */
package com.sytevia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.sytevia.notification.AppEventReciver;
import com.sytevia.notification.EdoNotification;
import com.sytevia.schedule.ScheduledDiscoverReceiver;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.List;

public class EdoDataService extends Service{
	static final String TAG = EdoDataService.class.getSimpleName();

	public static final String MSG_TYPE = "MESSAGE_TYPE";
	public static final String MSG_TYPE_RELOAD	= "MSG_TYPE_RELOAD";
	public static final String MSG_TYPE_GCM		= "MSG_TYPE_GCM";
	public static final String MSG_TYPE_DISCOVER = "MSG_TYPE_DISCOVER";
	/**
	 * Built in initialize during onCreate, so it exists before onBind or onStartCommand use it; it
	 * is also the binder given to clients.
	 */
	private EdoDataServiceImp dataServiceImpl;
	
	/**
	 * Pushes waiting for the next batch fetch; whenever a fetch starts, they are copied into a
	 * fresh list and this list is cleared.
	 */
	List<EdoPushContent> pendingPushContents = new ArrayList<EdoPushContent>();
	/**
	 * True from each getPushTasks call until tasksCallback runs; while true, new pushes only wait
	 * in the queue.
	 */
	private boolean isFetchingTasks = false;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		EdoLog.i(TAG, "onCreate");

		initialize();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return dataServiceImpl;
	}

	@Override
	public void onDestroy() {
		EdoLog.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Because of START_STICKY, the system may restart the service with a null intent; that
		// case only logs.
		if ( intent != null ){
			String messageType = intent.getStringExtra(MSG_TYPE);
			EdoLog.i(TAG, "MSG_TYPE =" + messageType);
			if(MSG_TYPE_RELOAD.equals(messageType)){
				dataServiceImpl.loadApplication(0, null);
			}else if (MSG_TYPE_DISCOVER.equals(messageType)){
				// Milliseconds since the last local discovery; for example, one five minutes ago
				// gives 300000, which is under 600000, so discovery is skipped.
				long gap = System.currentTimeMillis() - dataServiceImpl.lastLocalDiscoverDate;
				// skip local discovery if the last one was less than 10 minutes ago
				if(gap < 600000L){
					EdoLog.w(TAG, "SkipLocalDiscovery in " + gap);
				}else{
					dataServiceImpl.discoverLocal(0);
				}
			}else if (MSG_TYPE_GCM.equals(messageType)){
				Bundle bundle = intent.getExtras();
				handleGcmMessage(bundle);
			}
		} else {
			EdoLog.e(TAG, "restart sytevia");
		}
		return Service.START_STICKY;
	}
	
	/**
	 * Sets at most one one-shot prompt alarm aimed at AppEventReciver, and the Facebook prompt 20
	 * seconds out takes priority over the rating prompt 30 seconds out.
	 */
	void initialize(){
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		if(AppEventReciver.showFacebookNotify()){
			Intent intent = new Intent(EdoDataService.this, AppEventReciver.class);
			intent.putExtra("action", "FACEBOOK_NOTIFY");
			PendingIntent fbPI = PendingIntent.getBroadcast(EdoDataService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 20 * 1000, fbPI);
		} else if(AppEventReciver.showAppRating()){
			Intent intent = new Intent(EdoDataService.this, AppEventReciver.class);
			intent.putExtra("action", "RATING");
			PendingIntent ratingPI = PendingIntent.getBroadcast(EdoDataService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 30 * 1000, ratingPI);
		}
		Intent discoverIntent = new Intent(EdoDataService.this, ScheduledDiscoverReceiver.class);
		discoverIntent.putExtra(ScheduledDiscoverReceiver.SCHEDULE_TYPE, ScheduledDiscoverReceiver.SCHEDULE_DISCOVER);
		// Inexact hourly repeat whose first run is an hour from now; the matching PendingIntent
		// with FLAG_UPDATE_CURRENT makes a repeat call replace this alarm rather than add another.
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
				PendingIntent.getBroadcast(EdoDataService.this, 0, discoverIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
		this.dataServiceImpl = new EdoDataServiceImp(this);
		this.dataServiceImpl.loadLocalData();
	}
	
	IEdoDataCallback dataCallback = new IEdoDataCallback() {
		
		@Override
		public void callback(int callbackFrom, Object obj) {
			EdoLog.i(TAG, "taskCallback result = " + callbackFrom);
			int type = -1;
			
			try{
				type = Integer.parseInt(taskTypeText);
			}catch(Exception e){
				e.printStackTrace();
			}
			EdoNotification.notify(EdoDataService.this, title, message, taskId, type, 0);
			
		}
	};
	
	String taskTypeText;
	String taskId;
	String title;
	String message;
	private final int[] allowedTaskTypes = { 2012, 500 };
	private void handleGcmMessage(Bundle bundle){
		String username = null;
		try {
			username = dataServiceImpl.getUserName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The push is dropped when there is no signed-in user name or reading it fails.
		if (username == null || username.length() == 0) {
			return;
		}
		String msgUsername = bundle.getString("username");
		// The push is dropped when it names a different user; a missing or empty username in the
		// push is accepted.
		if (msgUsername != null && msgUsername.length() > 0
				&& !username.equals(msgUsername)) {
			return;
		}
		
		String taskTypeText = bundle.getString("taskType");
		// Stays -1 when taskType is absent or not an integer.
		int taskType = -1;
		if(taskTypeText != null){
			try{
				taskType = Integer.parseInt(taskTypeText);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (taskType > 0) {
			// the result does not stop the push from being handled
			this.dataServiceImpl.isRecipeActive(taskType);
		}
		boolean isTaskTypeCanceled = false;
		
		// Set when the type is 2012 or 500, or is not positive; such pushes skip the fetch and
		// notify directly.
		for(int type : allowedTaskTypes){
			if(type == taskType || taskType <= 0){
				isTaskTypeCanceled = true;
				break;
			}
		}
		String title = bundle.getString("title");
		String message = bundle.getString("message");
		String taskId = bundle.getString("taskId");
		String dUrl = bundle.getString("dUrl");
		// Also notified directly when taskId is missing or empty or a dUrl is present; taskType 7
		// with taskId "a1" and no dUrl goes on to the queue.
		if (isTaskTypeCanceled || taskId == null || taskId.length() == 0 || !TextUtils.isEmpty(dUrl)) {
			EdoNotification.notify(EdoDataService.this, title, message, taskId, taskType, 0, dUrl);
			return;
		}
		
		EdoPushContent pc = new EdoPushContent(title, taskType, message, taskId, dUrl);
		pendingPushContents.add(pc);
		// Starts a batch only when none is running; otherwise this push waits for tasksCallback to
		// pick it up.
		if (!isFetchingTasks) {
			isFetchingTasks = true;
			List<EdoPushContent> tmp = new ArrayList<EdoPushContent>();
			tmp.addAll(pendingPushContents);
			pendingPushContents.clear();
			EdoLog.d(TAG, "start get tasks:" + tmp);
			dataServiceImpl.getPushTasks(0, tmp, tasksCallback);
			return;
		}
		EdoLog.d(TAG, "get push while getting tasks");
	}
	
	/**
	 * Notifies each returned task, then sends any pushes that queued during the fetch as the next
	 * batch; for example, push A starts a fetch of [A], B and C arrive meanwhile, and this
	 * callback then fetches [B, C].
	 */
	private IEdoGetTasksCallback tasksCallback = new IEdoGetTasksCallback() {
		
		@Override
		public void getTasksCallback(int samId, int countOfGetTask, List<EdoPushContent> pcList) {
				
			// A null list notifies nothing, but the flag below is still cleared so later pushes
			// are not stuck waiting.
			if(pcList != null){
				
				for (EdoPushContent pushContent : pcList) {
					EdoLog.d(TAG, "gotten tasks and Notify:" + pushContent.toString());
					EdoNotification.notify(EdoDataService.this, pushContent.title, pushContent.message, pushContent.taskId, pushContent.taskType, 0);
				}
			}
			
			isFetchingTasks = false;
			
			if (pendingPushContents.size() > 0) {
				isFetchingTasks = true;
				List<EdoPushContent> tmp = new ArrayList<EdoPushContent>();
				tmp.addAll(pendingPushContents);
				pendingPushContents.clear();
				EdoLog.d(TAG, "re-start get tasks:" + pcList);
				dataServiceImpl.getPushTasks(0, tmp, tasksCallback);
			}
		}
	};
	
}
