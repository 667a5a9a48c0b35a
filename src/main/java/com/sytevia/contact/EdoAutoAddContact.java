/*
 * Processes open tasks of type 10 in two phases that share the openTasks list, so the first phase
 * must run before the second. addContactsFromTasks passes each unprocessed task's payload to
 * EdoContactHelper with the default account, picks follow-up action ids from either the flag array
 * or the settings map, and records progress in the payload key savedToLocal. sendServerActions
 * then sends one server action per open or proposed task and, from the reply, either completes the
 * task or updates its dates. execute runs both phases on the calling thread; executeAsync runs the
 * first in the background and the second on the main thread.
 */
package com.sytevia.contact;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.androidquery.util.AQUtility;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.notification.EdoNotification;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;
import com.sytevia.webengine40.EdoDoServerAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoAutoAddContact {
	private final String sourceTag = "Contact";
	private List<Task> openTasks = null;
	private HashMap<String, Object> settings;
	private EdoOpHelperCallback opCallback;
	/**
	 * Each constructor sets only one of settings and autoSaveFlags; a non-null flag array takes
	 * precedence when picking action ids.
	 */
	private boolean[] autoSaveFlags = null;
	
	public EdoAutoAddContact(HashMap<String, Object> settings, EdoOpHelperCallback opCallback) {
		this.settings = settings;
		this.opCallback = opCallback;
	}
	
	public EdoAutoAddContact(boolean[] flags, EdoOpHelperCallback opCallback) {
		this.autoSaveFlags = flags;
		this.opCallback = opCallback;
	}
	
	public void execute() {
		addContactsFromTasks();
		sendServerActions();
	}
	
	public void executeAsync() {
		AutoAddTask task = new AutoAddTask();
		task.execute();
	}
	
	//add contacts locally
	private void addContactsFromTasks() {
		EdoSmartTaskDAL instance = EdoSmartTaskDAL.getInstance();
		openTasks = instance.getOpenTasksByType(10);
		for (Task task : openTasks) {
			HashMap<String, Object> payload = task.payload;
			Integer savedToLocal = (Integer)task.payload.get("savedToLocal");
			// A null savedToLocal marks a task not yet processed. The value -4 starts a failure
			// counter that each failed server reply raises, so the sequence -4, -3, -2, -1, 0
			// completes the task after four failures.
			if (savedToLocal == null) {
				savedToLocal = -4;
				EdoContactHelper.addDataToContact(payload, EdoContactHelper.getDefaultAccount());
				ArrayList<Integer> enabledActionIds = new ArrayList<Integer>();
				if ( autoSaveFlags != null ) {
					// Indices 1 to 4 are read, so the array needs at least five entries; index 0
					// is not used here.
					if ( autoSaveFlags[1] ) {
						enabledActionIds.add(5761); // Exchange
					}
					if ( autoSaveFlags[2] ) {
						enabledActionIds.add(2071); // Evernote
					}
					if ( autoSaveFlags[3] ) {
						enabledActionIds.add(5731); // Salesforce
					}
					if ( autoSaveFlags[4] ) {
						enabledActionIds.add(72); // LinkedIn
					}
				}
				else {
					// Values must be Boolean; the cast fails on any other type.
					Object obj = settings.get("autoSaveToEvernote");
					if (obj != null && (Boolean)obj)
						enabledActionIds.add(2071);
					obj = settings.get("autoSaveToExchange");
					if (obj != null && (Boolean)obj)
						enabledActionIds.add(5761);
					obj = settings.get("autoInviteOnLinkedIn");
					if (obj != null && (Boolean)obj)
						enabledActionIds.add(72);
					obj = settings.get("autoSaveToSalesforce");
					if (obj != null && (Boolean)obj)
						enabledActionIds.add(5731);
				}
				task.payload.put("enabledActionIds", enabledActionIds);
				if (enabledActionIds.size() > 0) {
					task.payload.put("savedToLocal", savedToLocal);
					task.lastUpdateTime = task.lastUpdateDate = (System.currentTimeMillis() / 1000);
					// The first enabled id becomes the task action, so the order of the checks
					// above decides which one it is.
					task.taskAction = enabledActionIds.get(0);
				} else {
					// With no actions enabled, the task is done at once.
					task.payload.put("savedToLocal", 0);
					task.complete();
				}
				instance.updateTask(task);
				
				EdoNotification.notify(AQUtility.getContext(), "Helpmate", "Added " + task.title + " to your contacts", 
						null, 10, 0);
			} else {
				// A task left open with its counter already at 0 or above is completed now.
				if (savedToLocal >= 0) {
					task.complete();
					instance.updateTask(task);
				}
			}
		}
	}
	
	private SparseArray<Task> pendingTasks;
	private int requestId;
	
	//send contacts to servers
	private void sendServerActions() {
		pendingTasks = new SparseArray<Task>();
		requestId = 1;
		for (final Task openTask: openTasks) {
			// Only open or proposed tasks get a request, each under a request id counting up from
			// 1.
			if (openTask.state == Task.TaskOpenState || openTask.state == Task.TaskProposedState) {
				pendingTasks.put(requestId, openTask);
				
				EdoDoServerAction serverAction = new EdoDoServerAction(requestId, 
						2071, openTask, null, new EdoOpHelperCallback() {
					
					@Override
					public void callback(int reqId, int result, String response,
							HashMap<String, Object> misc) {
						if (result == 0) {
							openTask.payload.put("savedToLocal", 0);
							openTask.complete();
						} else {
							// count failed attempts up towards zero
							Integer savedToLocal_t = (Integer)openTask.payload.get("savedToLocal");
							// A task reaching here without a counter gets 0 and is therefore
							// completed at once.
							if (savedToLocal_t == null) {
								savedToLocal_t = 0;
							} else {
								savedToLocal_t++;
							}
							openTask.payload.put("savedToLocal", savedToLocal_t);
							if (savedToLocal_t >= 0) {
								openTask.complete();
							} else {
								long time = System.currentTimeMillis() / 1000;
								openTask.lastUpdateDate = openTask.lastUpdateTime = time;
							}
						}
						EdoSmartTaskDAL.getInstance().updateTask(openTask);
					}
				});
				serverAction.execute();
				requestId++;
			}
		}
	}
	
	class AutoAddTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			EdoAutoAddContact.this.addContactsFromTasks();
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			EdoAutoAddContact.this.sendServerActions();
		}

	}
}
