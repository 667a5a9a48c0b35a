/*
 * Turns upcoming calendar events into smart tasks of type 2012 and keeps stored tasks in step with
 * the calendar. execute starts an AsyncTask that loads events from the included calendars and
 * converts them to trigger maps. It then expires stored tasks whose event instance no longer
 * exists and builds tasks only for new or changed triggers. New tasks go to
 * EdoDetectCalendarHelper, whose callback merges detection data, stores and schedules the tasks,
 * and reports new plus expired counts. A static running flag, cleared in notifyResult, allows one
 * run at a time across all instances.
 */
package com.sytevia.calendar;

import android.content.Context;
import android.os.AsyncTask;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.op.EdoDetectCalendarHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoScheduleTaskHelper;
import com.sytevia.op.EdoUnscheduleTaskHelper;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.task.Task;
import com.sytevia.utils.DoDiscoveryRules;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class EdoCalendarDiscovery {

	/**
	 * Static, so an active run in any instance blocks execute on every other instance until
	 * notifyResult resets it.
	 */
	private static boolean			running = false;
	
	private EdoDetectCalendarHelper detectHelper;
	EdoOpHelperCallback callback = null;
	/**
	 * Number of stored tasks expired in the current run; reset in genCalTasksByTriggers and added
	 * to the reported count.
	 */
	private int expiredCount;
	/**
	 * Tasks built for new or changed events; read by detectCallback after detection and set to
	 * null by notifyResult.
	 */
	private List<Task> calTasks = null;
	private List<Task> existingTasks = null;

	public EdoCalendarDiscovery(EdoOpHelperCallback callBack) {

		if (callBack != null) {
			callback = callBack;
		}
	}

	/**
	 * While a run is active the callback gets result -2 and no work starts. discoveryTask is a
	 * single AsyncTask and an AsyncTask can run only once, so each run needs a fresh
	 * EdoCalendarDiscovery.
	 */
	public void execute() {
		if (running) {
			if (callback != null) {
				callback.callback(0, -2, null, null);
			}
		}
		else {
			discoveryTask.execute();
		}
	}

	
	/**
	 * 
	 * @return events of the included calendars from 15 minutes ago up to the look-ahead interval
	 */
	public Collection<EdoEvent> loadCalendarEvents() {

		// Times here are milliseconds: start is 900,000 ms before now, and with a look-ahead of 24
		// hours the window ends 86,400,000 ms after start.
		int lookBackMinutes = 15;

		// look back "lookBackMinutes" from now
		long start = System.currentTimeMillis() - lookBackMinutes * 60 * 1000;

		// search till the look-ahead interval (in hours) after start
		long end = start + EdoConfig.getInstance().calLookAheadInterval() * 60 * 60 * 1000L;
		
		List<Long> includeCalIds = new ArrayList<Long>();
		List<EdoCalendar> allCalendars = EdoCalendarHelper.getIncludedCalendar();
		for (EdoCalendar cal : allCalendars) {
			includeCalIds.add(cal.id);
		}
		// When no calendar is included, the empty list is returned without querying events.
		Collection<EdoEvent> events = new ArrayList<EdoEvent>();
		if (includeCalIds.size() != 0) {
			events = EdoCalendarHelper.getCalendarEvents(includeCalIds, start, end);
		}

		return events;
	}

	

	/*****************************************************
	 * Discover Calendar (no sensing)
	 *****************************************************/
	private AsyncTask<Void, Integer, Void> discoveryTask =
	new AsyncTask<Void, Integer, Void>() {

		@Override
		protected void onPreExecute() {
			running = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// load latest event
			Collection<EdoEvent> loadedEvents = loadCalendarEvents();
			
			// convert event to trigger
			List<HashMap<String, Object>> triggers = buildTriggers(loadedEvents);
			

			// Stored tasks of type 2012 are loaded first so that vanished instances and unchanged
			// triggers can be matched against them.
			EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();

			// load existing calendar tasks
			existingTasks = dal.getTasksByType(2012);
			

			// discover triggers
			calTasks = genCalTasksByTriggers(triggers, existingTasks);
			

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On the zero path, expiredCount is also added to the reported result.
			int scoreCount = calTasks.size();
			// Only newly generated tasks go to detection, and detectCallback then stores them and
			// reports, so notifyResult runs here only when nothing new was found.
			if (scoreCount > 0) {
				detectHelper =
				new EdoDetectCalendarHelper(detectCallback);
				detectHelper.execute(calTasks);
				// detectCallback is called when detection is done
			}
			else {
				notifyResult(scoreCount + expiredCount);
			}
			
		}
	};

	

	private EdoOpHelperCallback detectCallback =
	new EdoOpHelperCallback() {

		// Runs once detection finishes, with resultObject holding the detection JSON. If it cannot
		// be parsed, updateTaskPayload changes nothing and the tasks are still stored and
		// scheduled.
		@Override
		public void callback(int callbackType, int result, String resultObject, HashMap<String, Object> extras) {

			// update infos from detection
			updateTaskPayload(calTasks, resultObject);

			// store detected tasks
			EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
			taskDAL.storeSmartTask(calTasks);

			// schedule
			for (Task task : calTasks) {
				// All-day events get reminder -1 in createTaskForTrigger and so are not scheduled.
				if (task.reminder != -1) {
					scheduleNotification(task);
				}
			}

			// The reported count mixes new and expired tasks; 3 new and 2 expired tasks give 5.
			final int count = calTasks.size() + expiredCount;
			AQUtility.post(new Runnable() {

				@Override
				public void run() {
					EdoLog.d("Calendar", "DiscoverCalendarCallback result = " + count);
					notifyResult(count);
				}
			});

		}
	};

	

	/**
	 * Every run must end here, since clearing running is what lets the next execute start.
	 */
	private void notifyResult(int result) {
		if (callback != null) {
			callback.callback(0, result, null, null);
		}
		calTasks = null;
		running = false;
	}
	
	
	
	List<HashMap<String, Object>> buildTriggers(Collection<EdoEvent> events){
		List<HashMap<String, Object>> triggers = new ArrayList<HashMap<String, Object>>();
		
		long nowInSec = System.currentTimeMillis() / 1000;
		
		for (EdoEvent event : events) {
			
			// Times are in seconds, and an event is kept only if it ends more than 15 minutes from
			// now: with now at 1000, an end of 1800 gives 900 and is dropped, while an end of 2000
			// gives 1100 and is kept.
			if (event.endDate - 15 * 60 < nowInSec) {// don't include old events
				continue;
			}
			
			if (event.isUserDeclined) {
				continue;
			}
			
			HashMap<String, Object> triggerDict = buildTrigger(event);
			if (triggerDict == null) {
				EdoLog.d("Calendar", "triggerDict is null");
				continue;
			}
			
			triggers.add(triggerDict);
		}
		return triggers;
	}
	
	/**
	 * Builds the trigger map for one event, starting from the fixed id 2042 and EDOInputStream 1.
	 * The attendee list is added only when it has entries, while attendeesCount is always set and
	 * is 0 for a null list.
	 */
	HashMap<String, Object> buildTrigger(EdoEvent event) {
		
		List<HashMap<String, Object>> attendees = event.attendees;
		
		//generate pushed-trigger
		HashMap<String, Object> triggerDict = new HashMap<String, Object>();

		int attendeesCount = 0;

		triggerDict.put("id", 2042);
		triggerDict.put("EDOInputStream", 1);

		triggerDict = fillTriggerFields(triggerDict, event);


		if (attendees != null) {
			attendeesCount = attendees.size();
		}

		if (attendeesCount > 0) {
			triggerDict.put("attendees", attendees);
		}

		triggerDict.put("attendeesCount", attendeesCount);
		// The configured default alert interval is stored on every trigger; createTaskForTrigger
		// parses it as the reminder for events that are not all-day.
		triggerDict.put("EDOReminder", EdoConfig.getInstance().calDefaultAlertInterval());

		triggerDict.put("hasAlarm", event.hasAlarm);
		// allDay must stay a Boolean, because createTaskForTrigger casts it directly.
		triggerDict.put("allDay", event.isAllDay);

		return triggerDict;
	}
	
	HashMap<String, Object> fillTriggerFields(HashMap<String, Object> triggerDict, EdoEvent event) {
		triggerDict.put("instId", event.id);
		triggerDict.put("eventId", event.eventId);

		// Both title keys are always set, with an empty string for a null title, because
		// createTaskForTrigger calls toString on eventTitle and shouldSkipCalTrigger compares the
		// task title with title.
		if (event.title != null) {
			triggerDict.put("title", event.title);
			triggerDict.put("eventTitle", event.title);
		}
		else {
			triggerDict.put("title", "");
			triggerDict.put("eventTitle", "");
		}

		if (event.notes != null) {
			triggerDict.put("notes", event.notes);
		}
		if (event.location != null) {
			triggerDict.put("location", event.location);
		}
		if (event.eventIdentifier != null) {
			triggerDict.put("eventIdentifier", event.eventIdentifier);
		}

		triggerDict.put("calName", event.calName);
		// This concatenation is the calendar source key that EdoCalendarHide checks against its
		// hide list.
		triggerDict.put("calSourceName", event.ownerName + event.calName + event.accountType);

		triggerDict.put("dueDate", event.dueDate);

		triggerDict.put("endDate", event.endDate);
		triggerDict.put("timeZone", event.timeZone);
		triggerDict.put("lastModifiedDate", event.lastModifiedDate);
		triggerDict.put("creationDate", event.creationDate);

		triggerDict.put("host", event.host);
		triggerDict.put("repeat", event.repeat);

		// The color is printed as eight hex digits and the first two are dropped, so 0x003366CC
		// becomes #3366CC.
		triggerDict.put("calColor", "#" + String.format("%08X", event.eventColor).substring(2));

		triggerDict.put("availability", event.availability);

		// Marks the trigger as not yet detected; updateTaskPayload sets this to "1" for tasks that
		// receive detection results.
		triggerDict.put("detected", "0");

		return triggerDict;
	}
	
	/**
	 * The stream id names one event instance, and getInstanceId and getEventId split it back:
	 * eventId 42, dueDate 1700 and endDate 1800 give 42-1700-1800.
	 */
	public static String createStreamId(HashMap<String, Object> trigger) {
		StringBuilder builder = new StringBuilder();
		builder.append(trigger.get("eventId").toString()).append("-");
		builder.append(trigger.get("dueDate").toString()).append("-");
		builder.append(trigger.get("endDate").toString());
		
		return builder.toString();
	}
	
	/**
	 * Returns null for a null or empty id, for an id that does not split into exactly three parts,
	 * or when a part is not a long. A negative number adds a hyphen and so also yields null.
	 */
	public static EdoInstance getInstanceId(String streamId) {
        EdoInstance instance = null;
		if (streamId == null || streamId.length() == 0)
			return instance;
		String[] strArray = streamId.split("-");
		if (strArray.length == 3) {
			try {
				instance = new EdoInstance();
				instance.eventId = Long.parseLong(strArray[0]);
				instance.dueDate = Long.parseLong(strArray[1]);
				instance.endDate = Long.parseLong(strArray[2]);
			}
			catch (Exception e) {
                instance = null;
			}
		}
		return instance;
	}
	
	/**
	 * Parses like getInstanceId but reads only the first part, returning -1 for any id it cannot
	 * read.
	 */
	public static long getEventId(String streamId) {
        long eventId = -1;
	
		if (streamId == null || streamId.length() == 0)
			return eventId;
		String[] strArray = streamId.split("-");
		if (strArray.length == 3) {
			try {
                eventId = Long.parseLong(strArray[0]);
			}
			catch (Exception e) {
                eventId = -1;
			}
		}
		return eventId;
	}

	/**
	 * Builds a task with a random id from one trigger map. The map itself becomes the payload, so
	 * later payload edits change that same map.
	 */
	public static Task createTaskForTrigger(HashMap<String, Object> trigger, int taskType) {
		String uniqueID = java.util.UUID.randomUUID().toString();
		Task task = new Task(uniqueID);
		task.discover(taskType);

		task.group = 2;

		task.recurringCompletionCounter = 0;
		// payload
		task.payload = trigger;
		task.title = trigger.get("eventTitle").toString();
		task.formatSubtitle();

		task.dueDate = Long.parseLong(trigger.get("dueDate").toString());
		task.endDate = Long.parseLong(trigger.get("endDate").toString());
		// Expiry is 15 minutes before the end unless that falls before the due date. Due 1000 and
		// end 1600 give 700, so expiry becomes 1600; due 1000 and end 3000 give 2100.
		task.expiryDate = task.endDate - 15 * 60;
		if (task.expiryDate < task.dueDate) {
			task.expiryDate = task.endDate;
		}

		task.deviceSensitive = true;
		task.deviceId = EdoUtilities.getDeviceId();
		task.inputStream = 1;

		task.streamId = createStreamId(trigger);

		// Unboxing fails if allDay is missing, but buildTrigger always sets it.
		boolean allDay = (Boolean) trigger.get("allDay");
		// -1 marks a task with no reminder, which detectCallback and unscheduleNotification both
		// check.
		if (allDay)
			task.reminder = -1;
		else {
			task.reminder = Integer.parseInt(trigger.get("EDOReminder").toString());
		}

		task.lastUpdateTime = task.lastUpdateDate = System.currentTimeMillis() / 1000;
		task.taskAction = DoDiscoveryRules.getTaskActionFromTaskType(taskType);

		return task;
	}

	public List<Task> genCalTasksByTriggers(List<HashMap<String, Object>> triggerArray, List<Task> existingTasks) {
		List<Task> newTaskList = new ArrayList<Task>();

		Context context = AQUtility.getContext();

		EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
		
		// Reset here so that each run counts only its own expirations; onPostExecute and
		// detectCallback read the count afterwards.
		expiredCount = 0;
		// remove deleted event
		List<Task> expiredTasks = new ArrayList<Task>();
		for (Task task : existingTasks) {
			// Rejected and already expired tasks are left alone. Any other task is expired when
			// its stream id cannot be parsed or the calendar no longer has that instance.
			if (task.state != Task.TaskRejectedState && task.state != Task.TaskExpiredState) {
				EdoInstance instance = getInstanceId(task.streamId);
                boolean isFound = false;
                if (instance != null)
                    isFound = EdoCalendarHelper.isInstanceExist(context, instance);

                if (instance == null || !isFound) {
                    EdoLog.i("Calendar", "ExpireTask = " + task.title);
                    // expire task
                    task.discard();
                    ++expiredCount;
                    unscheduleNotification(task);
                    dal.updateTaskState(task);
                    if (task.hasLocation()) {
                        expiredTasks.add(task);
                    }
                }
			}
		}
		
		EdoLog.d("Calendar", "triggers size=" + triggerArray.size());
		for (HashMap<String, Object> map : triggerArray) {
			// Unchanged triggers are skipped. For a changed trigger, shouldSkipCalTrigger has
			// already discarded the old task, and a new task is created below.
			boolean isHandled = shouldSkipCalTrigger(map, existingTasks);
			if (isHandled) {
				continue;
			}
			Task task = createTaskForTrigger(map, 2012);
			
			if (task != null) {
				newTaskList.add(task);
			}
		}
		return newTaskList;
	}
	
	/**
	 * Only the first non-expired stored task with the same stream id is examined. If its title,
	 * location and notes are all equal, the trigger counts as handled, even when that task was
	 * rejected. Any difference discards and unschedules the old task and returns false.
	 */
	public static boolean shouldSkipCalTrigger(HashMap<String, Object> trigger, List<Task> storedEventToDo) {
		boolean alreadyHandled = false;
		String streamId = createStreamId(trigger);
		Object newTitle = trigger.get("title");
		Object newLocation = trigger.get("location");
		Object newNote = trigger.get("notes");
		for (int i = 0; i < storedEventToDo.size(); i++) {
			Task oldTask = storedEventToDo.get(i);
			if (oldTask.state != Task.TaskExpiredState && oldTask.streamId.equals(streamId)) {
				Object oldLocation = oldTask.payload.get("location");
				Object oldNote = oldTask.payload.get("notes");
				if (oldTask.title.equals(newTitle) && valuesEqual(newLocation, oldLocation)
						&& valuesEqual(newNote, oldNote)) {
					alreadyHandled = true;
					break;
				}
				// task changed
				else {
					oldTask.discard(); // remove it from future detection
					unscheduleNotification(oldTask);
					EdoLog.d("Calendar", "Discard:" + oldTask.title + "  for:" + newTitle);
					EdoSmartTaskDAL.getInstance().updateTaskState(oldTask);
					break;
				}
			}
		}
		return alreadyHandled;
	}

	public static long getLastModifiedDate(Task eventToDo) {

		return 32503680000l;// year 3000
	}

	public static void scheduleNotification(Task task) {
		// Only calendar tasks with a nonzero due date are scheduled.
		if (task.dueDate != 0 && task.taskType == 2012) {
			int hasAlarm=0;
			try {
				// A missing or non-Integer hasAlarm makes this throw and leaves 0, which schedules
				// the local notification; any other Integer value skips it.
				hasAlarm = (Integer) task.payload.get("hasAlarm");
			}
			catch (Exception e) {

			}
			if (hasAlarm == 0) {
				EdoScheduledHelper.schedule(AQUtility.getContext(), task);
			}
			

			// Due dates are in seconds, so a due date of 10000 gives a scheduled date of 2800, two
			// hours earlier. This path also rewrites enabledActionIds and EDOReminder in the
			// payload before the schedule helper runs.
			if (task.hasLocation()) {
				// if there is a location, schedule it two hours before its due date
				long scheduleDate = task.dueDate - 60 * 60 * 2;
				task.payload.put("scheduledDate", scheduleDate);

				ArrayList<Integer> actionIds = new ArrayList<Integer>();
				actionIds.add(63);

				task.payload.put("enabledActionIds", actionIds);
				task.payload.put("EDOReminder", 0);
				new EdoScheduleTaskHelper(task, null).execute();
			}
		}
	}
	
	/**
	 * Mirrors scheduleNotification: removes the local notification unless reminder is -1, and
	 * unschedules the location job when the task has a location.
	 */
	public static void unscheduleNotification(Task task) {
		if (task.reminder != -1) {
			EdoScheduledHelper.remove(AQUtility.getContext(), task.getTaskId());
		}
		if (task.hasLocation()) {
			new com.sytevia.op.EdoUnscheduleTaskHelper(task, null).execute();
		}

	}
	
	/**
	 * Compares values by toString and treats null as equal to an empty value: null and "" match,
	 * null and "Room 1" do not, and 5 matches "5".
	 */
	private static boolean valuesEqual(Object o1, Object o2) {
		boolean ret = true;
		if (o1 != null || o2 != null) {
			if (o1 == null && o2 != null) {
				if (o2.toString().length() != 0) {// null only matches an empty string
					ret = false;
				}
			}
			else if (o1 != null && o2 == null) {
				if (o1.toString().length() != 0) {// null only matches an empty string
					ret = false;
				}
			}
			else {
				ret = o1.toString().equals(o2.toString());
			}
		}
		return ret;
	}
	
	/**
	 * Expects an object whose result.tasks array holds entries with a taskId and an object
	 * payload, and maps each taskId text to its payload. Returns null for a null string, a parse
	 * error, or a missing result or tasks array. Entries lacking either field, or failing
	 * conversion, are skipped, and a repeated taskId keeps the later payload.
	 */
	protected static HashMap<String, HashMap<String, Object>> handleDetectResult(String resultStr) {
		if (resultStr == null)
			return null;
		
		ObjectMapper mapper = EdoUtilities.jsonMapper();
		JsonNode eventNodes = null;

		try{
			JsonNode root = mapper.readTree(resultStr);
			JsonNode resultNode = root.get("result");
			if (resultNode == null) {
				return null;
			}
			
			eventNodes = resultNode.get("tasks");
			if (eventNodes == null || !eventNodes.isArray()){
				return null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		

		HashMap<String, HashMap<String, Object>> detectResultsMap = new HashMap<String, HashMap<String, Object>>();
		Iterator<JsonNode> eventVar = eventNodes.iterator();
		while (eventVar.hasNext()) {
			JsonNode taskNode = eventVar.next();
			
			
			// skip results without task id or payload
			JsonNode taskIdNode = taskNode.get("taskId");

			JsonNode payloadNode = taskNode.get("payload");
			if (taskIdNode == null || payloadNode == null || !payloadNode.isObject()) {
				continue;
			}
			
			HashMap<String, Object> payload = null;
			try {
				payload = mapper.convertValue(payloadNode, new TypeReference<HashMap<String, Object>>() {});
			}
			catch (Exception e) {
			}
			
			if (payload != null) {
				detectResultsMap.put(taskIdNode.asText(), payload);
			}
		}
		return detectResultsMap;
	}

	/**
	 * Merges each task's detection payload into its own payload and returns how many tasks had
	 * one, or 0 when the result could not be parsed.
	 */
	protected static int updateTaskPayload(List<Task> taskList, String resultStr) {
		HashMap<String, HashMap<String, Object>> resultsMap = handleDetectResult(resultStr);
		if (resultsMap == null) {
			return 0;
		}
		
		long nowSeconds = System.currentTimeMillis() / 1000;
		
		int scoredCount = 0;
		String distanceType = UserManager.getInstance().getAppPreference("distance");
		for (Task task : taskList) {
			HashMap<String, Object> payload = resultsMap.get(task.taskId);
			if (payload != null) {
				task.payload.putAll(payload);

				Object iconUrl = task.payload.get("taskIconUrl");
				// A real icon URL moves to the taskIconURL key, while the value none, in any case,
				// stays under taskIconUrl.
				if (iconUrl != null && !iconUrl.toString().equalsIgnoreCase("none")) {

					task.payload.put("taskIconURL", iconUrl.toString());
					task.payload.remove("taskIconUrl");
				}

				// store if it's valid address for caching direct link
				// this is to avoid "add-to-contact" link
				if (task.payload.containsKey("address")) {
					task.payload.put("hasValidAddress", true);
				}
				// store if it's single phone number for caching direct link
				if (task.payload.containsKey("phoneNumber")) {
					Object phoneNumbers = task.payload.get("phoneNumber");
					// singleNumber is set only when phoneNumber is a list with exactly one entry.
					if (phoneNumbers instanceof List) {
						if (((List) phoneNumbers).size() == 1) {
							task.payload.put("singleNumber", true);
						}
					}
				}

				task.payload.put("detected", "1");

				updateTaskDistance(task, distanceType);
				task.lastUpdateDate = nowSeconds;
				task.lastUpdateTime = nowSeconds;
				scoredCount++;
			}
		}
		
		return scoredCount;
	}
	
	/**
	 * Formats distanceInMeter to one decimal, in miles when the preference is mi and in kilometres
	 * otherwise, so 2500 gives 1.6 mi or 2.5 km. Returns false without changes when the value is
	 * missing or not an integer, such as 12.5.
	 */
	public static boolean updateTaskDistance(Task task, String distanceType) {
		boolean ret = false;
		int meter = 0;
		try{
			Object obj = task.payload.get("distanceInMeter");
			if (obj == null){
				return ret;
			}
			 meter = Integer.parseInt(obj.toString());
		} catch (Exception e) {
			return ret;
		}
		
		String distance = "";
		if ("mi".equals(distanceType)) {
			double mi = meter / 1609.344;
			DecimalFormat twoDForm = new DecimalFormat("0.0");
			distance = twoDForm.format(mi) + " mi";
		}
		else {
			double km = meter / 1000.0;
			DecimalFormat twoDForm = new DecimalFormat("0.0");
			distance = twoDForm.format(km) + " km";
		}
		
		
		
		task.payload.put("distance", distance);
		
		return true;
	}
	
	/**
	 * Recomputes the distance text for every stored calendar task in the background, saves each
	 * changed payload and reports how many were updated. callBack is called without a null check.
	 */
	public static void updateDistance(final EdoOpHelperCallback callBack) {
		AsyncTask<Void, Integer, Integer> distanceTask = new AsyncTask<Void, Integer, Integer>() {
			@Override
			protected void onPreExecute() {
				
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				EdoSmartTaskDAL dal = EdoSmartTaskDAL.getInstance();
				List<Task> tasks = dal.getTasksByType(2012);
				
				String distanceType = UserManager.getInstance().getAppPreference("distance");
				int count = 0;
				for (Task task : tasks) {
					if (updateTaskDistance(task, distanceType)) {
						dal.updateTaskPayload(task);
						count++;
					}
				}
				return count;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				notifyDistanceResult(result);
			}
			
			protected void notifyDistanceResult(Integer result) {
				callBack.callback(0, result, null, null);
			}
		};
		distanceTask.execute();
		
		
		
		
	}
}
