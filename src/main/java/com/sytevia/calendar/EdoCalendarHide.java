/*
 * Expires stored calendar tasks according to a list of calendar source names, then runs a fresh
 * EdoCalendarDiscovery so tasks match the calendars again. execute stores the list and starts a
 * new HideTask. Its background step discards the selected tasks, saves their state and removes
 * their notifications, and its post step starts discovery. The caller, held only through a weak
 * reference, receives the hidden count plus any positive discovery result.
 */
package com.sytevia.calendar;

import android.os.AsyncTask;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class EdoCalendarHide {
	final String logTag = "Calendar";
	WeakReference<EdoOpHelperCallback> callbackRef = null;
	private List<String> hideCalendars = null;
	private int hiddenCount;
	private HideTask hideTask;
	private EdoOpHelperCallback discoveryCallback = new EdoOpHelperCallback() {
		@Override
		public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
			int count = hiddenCount;
			// Discovery reports -2 when a run is already active, so only positive results are
			// added to hiddenCount.
			if (result > 0) {
				count = hiddenCount + result;
			}

			if (count > 0) {
				notifyCallback(count);
			} else {
				notifyCallback(0);
			}
		}
	};

	public EdoCalendarHide(EdoOpHelperCallback callBack) {

		if (callBack != null) {
			callbackRef = new WeakReference<EdoOpHelperCallback>(callBack);
		}
	}

    public void execute(List<String> hideCal) {
        hideCalendars = hideCal;
        hideTask = new HideTask();
        hideTask.execute();
    }

    /**
	 * Returns false only for a task whose calendar source is not in the hide list.
	 *
	 * @param task
	 */
	private boolean shouldKeepTask(Task task) {
		// A true result makes HideTask discard the task. True is returned both for tasks without
		// calSourceName and for tasks whose source is in the hide list.
		boolean keep = true;
		if (task != null && task.payload != null && task.payload.containsKey("calSourceName")) {
			String calName = task.payload.get("calSourceName").toString();

			if (!hideCalendars.contains(calName)) {
				keep = false;
			}
		}

		return keep;
	}
	
	private void notifyCallback(int count) {
		EdoOpHelperCallback callback = null;
		if (callbackRef == null)
			return;

		callback = callbackRef.get();

		if (callback != null) {
			callback.callback(0, count, null, null);
		}
	}

	class HideTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
			List<Task> tasks;
			List<Task> expiredTasks = new ArrayList<Task>();

			// An empty hide list skips the query and leaves hiddenCount at 0; otherwise every
			// stored task of type 2012 is read.
			if (hideCalendars.size() > 0 ){
				tasks = dal.getSmartTaskByType(2012, Integer.MAX_VALUE);

				for (Task task : tasks) {
					if (shouldKeepTask(task)) {
						task.discard();
						expiredTasks.add(task);
					}
				}

				dal.updateTasksState(expiredTasks, 0L);
			}

			hiddenCount = expiredTasks.size();
			if (hiddenCount > 0){
				for (Task task : expiredTasks) {
					// remove scheduled notifications
					EdoCalendarDiscovery.unscheduleNotification(task);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// make sure triggers are up to date
			EdoCalendarDiscovery syncCalendarHelper = new EdoCalendarDiscovery(discoveryCallback);
			syncCalendarHelper.execute();
		}
	}
}
