/*
 * Turns a Task into a map that describes a display card. taskMap picks a builder by task type.
 * Train, flight and calendar types get hand-built title, payload and format maps. Every other type
 * is filled from a markup template that loadMarkup loads into the static markupCache, keyed by a
 * canonical type shared by related types. Each result carries taskType and taskId, and a format
 * map's order list gives the sequence of payload keys. loadMarkup must run before taskMap for
 * templates to apply.
 */
package com.sytevia.serviceb;

import android.content.res.AssetManager;

import com.androidquery.util.AQUtility;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EdoTaskB {
	/**
	 * Task types that produce a broadcast in EdoNotificationB.notify.
	 */
	public static Integer[] taskTypeBNotify = {
			2072, 5470, 5471, 5472, 5473, 5474,
			2075, 5475, 5476, 5483, 5498,
			2020, 5477, 5478, 5484, 5497,
			2016, 5479, 5480, 5485,
			2078, 5481, 5482, 5486, 5499,
			50, 51, 53,
			2012, 2015, 2017
	};
		
	
	/**
	 * Each entry here also appears in taskTypeBNotify.
	 */
	public static Integer[] taskTypeB = {
			5470,
			5483,
			5484,
			2016,
			5485,
			5486,
			50,
			51,
			53,
			2012,
			2015,
			2017
	};

	/**
	 * Parsed asset JSON keyed by canonical type as a string; it stays null until loadMarkup
	 * succeeds.
	 */
	static HashMap<String,Object> markupCache = null;
	
	public static HashMap<String,Object> taskMap(Task task) {
		HashMap<String,Object> item = null;

		int taskType = task.taskType;
		if ( taskType == 2078 || taskType == 5481 || taskType == 5482 || taskType == 5486 || taskType == 5499 ) {
			item = buildTrainTask(task);
		} else if ( taskType == 2072 || taskType == 5470 || taskType == 5471 || taskType == 5472 || taskType == 5473 || taskType == 5474 ) {
			item = buildFlightTask(task);
		} else if ( taskType == 2012 ) {
			item = buildCalendarTask(task);
		} else {
			HashMap<String,Object> markups = null;
			int nTaskType = canonicalTaskType(taskType);

			try {
				// Without a loaded cache, an empty template is used, so genTask returns only
				// taskType and taskId.
				if ( markupCache != null ) {
					// Looked up by canonical type, so type 5483 reads the "5475" entry.
					markups = (HashMap<String, Object>) markupCache.get(String.valueOf(nTaskType));
				} else {
					markups = new HashMap<String, Object>();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			item = genTask(task, markups);
		}

		return item;
	}

	/**
	 * Reads data/GearMarkup.json from the app assets. On any failure, markupCache keeps its
	 * previous value.
	 */
	public static void loadMarkup() {
	    EdoLog.d("EdoServiceB-T", "loadMarkup for Gear");

		try {
			AssetManager assets = AQUtility.getContext().getResources().getAssets();
			InputStream config = assets.open("data/GearMarkup.json");
			ObjectMapper mapper = EdoUtilities.jsonMapper();

			markupCache = mapper.readValue(config, new TypeReference<HashMap<String, Object>>() {});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// maps related task types to the one whose markup they share
	private static int canonicalTaskType(int taskType) {
		// Example: 2020, 5478 and 5484 all become 5477. Types in no group, such as 5497 or 50,
		// come back unchanged.
		int nTaskType = taskType;

		if ( taskType == 2075 || taskType == 5475 || taskType == 5476 || taskType == 5483 || taskType == 5498 ) {
			nTaskType = 5475;
		} else if (taskType == 2072 || taskType == 5470 || taskType == 5471 || taskType == 5472 || taskType == 5473 || taskType == 5474 ) {
			nTaskType = 5471;
		} else if ( taskType == 2020 || taskType == 5477 || taskType == 5478 || taskType == 5484 ) {
			nTaskType = 5477;
		} else if ( taskType == 2078 || taskType == 5481 || taskType == 5482 || taskType == 5486 || taskType == 5499 ) {
			nTaskType = 5481;
		} else if ( taskType == 2016 || taskType == 5479 || taskType == 5480 || taskType == 5485 ) {
			nTaskType = 2016;
		}

		return nTaskType;
	}

	
	/**
	 * Copies every String value of the template into the result after substituting variables from
	 * task.payload through EdoUtilities.substituteVar. Other values are skipped, except the nested
	 * payload and format entries, which are handled separately after the loop.
	 */
	public static HashMap<String,Object> genTask(Task task, HashMap<String,Object> template) {
		HashMap<String,Object> item = new HashMap<String,Object>();

		// Set first, so a String template entry with the same key overwrites these in the loop.
		item.put("taskType", task.taskType);
		item.put("taskId", task.taskId);

		HashMap<String,Object> taskPayload = task.payload;
		for (String key : template.keySet()) {
			Object value = template.get(key);
			if ( value instanceof String ) {
				String s = EdoUtilities.substituteVar((String)value, taskPayload, false);
				item.put(key, s);
			}
		}

		if ( template.containsKey("payload")) {
			// The payload template maps keys to strings, and each string is substituted the same
			// way into a new map.
			HashMap<String,String> logic = (HashMap<String, String>) template.get("payload");
			HashMap<String,String> payload = new HashMap<String, String>();

			for (String key : logic.keySet()) {
				String value = logic.get(key);
				String s = EdoUtilities.substituteVar(value, taskPayload, false);

				payload.put(key, s);
			}
			item.put("payload", payload);
		}
		
		// format is copied as it is, without substitution.
		if ( template.containsKey("format")) {
			item.put("format", template.get("format"));
		}

		return item;
	}
	
	/**
	 * Builds a Calendar card titled by eventTitle. Start, End, Phone Number, Conference, Location
	 * and Description entries are added only where the payload supplies them. Each list and time
	 * field has its own try, so one bad field drops only that entry.
	 */
	private static HashMap<String,Object> buildCalendarTask(Task task) {
		String category = "Calendar";
		HashMap<String,Object> item = new HashMap<String,Object>();
		HashMap<String,Object> payload = new HashMap<String,Object>();

		item.put("taskType", task.taskType);
		item.put("taskId", task.taskId);

		HashMap<String,Object> pl = task.payload;
		item.put("title", pl.get("eventTitle"));
		item.put("subTitle", category);

		Object o = null;
		
		try {
			// phoneNumber and confNumber are read as lists, and only the first element is shown.
			// An empty or non-list value is skipped by the catch.
			o = pl.get("phoneNumber");
			if ( o != null ) {
				List<String> phones = (List<String>)o;
				payload.put("Phone Number", phones.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			o = pl.get("confNumber");
			if ( o != null ) {
				List<String> confs = (List<String>)o;
				payload.put("Conference", confs.get(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		o = pl.get("location");
		if ( o != null ) {
			payload.put("Location", o);
		}
		
		o = pl.get("notes");
		if ( o != null ) {
			payload.put("Description", o);
		}
		
		// The current time, used as the reference point for both formatted times.
		long tvalue = (new Date()).getTime();
		
		try {
			// dueDate holds seconds: a value of 90 becomes 90000 ms. A missing or non-numeric
			// value drops Start.
			long t = Long.parseLong(pl.get("dueDate").toString()) * 1000;
			String s = EdoUtilities.getTimeString(t, tvalue, "t");
			payload.put("Start", s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			long t = Long.parseLong(pl.get("endDate").toString()) * 1000;
			String s = EdoUtilities.getTimeString(t, tvalue, "t");
			payload.put("End", s);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		// order lists the payload keys in display sequence; the two phone-number entries are
		// marked with the phone format.
		HashMap<String,Object> format = new HashMap<String,Object>();
		List<String> order = new ArrayList<String>();
		order.add("Start");
		order.add("End");
		order.add("Phone Number");
		order.add("Conference");
		order.add("Location");
		order.add("Description");

		format.put("order", order);
		format.put("Phone Number", "phone");
		format.put("Conference", "phone");
		
		item.put("payload", payload);
		item.put("format", format);
		
		return item;
	}

	/**
	 * Builds a Flights card titled by the depart and arrive airport codes. It holds the
	 * confirmation number, the traveler names and one sub-item per flight leg.
	 */
	private static HashMap<String,Object> buildFlightTask(Task task) {
		String category = "Flights";
		HashMap<String,Object> item = new HashMap<String,Object>();
		HashMap<String,Object> payload = new HashMap<String,Object>();
		
		item.put("taskType", task.taskType);
		item.put("taskId", task.taskId);

		HashMap<String,Object> pl = task.payload;
		String title = pl.get("departAirportCode") + " to " + pl.get("arriveAirportCode");
		item.put("title", title);
		item.put("subTitle", category);

		Object o = pl.get("confirmationNum");
		if ( o != null ) {
			payload.put("Confirmation Number", o);
		}
		
		o = null;
		
		try {
			List<HashMap<String,Object>> travelers = (List<HashMap<String,Object>>)pl.get("travelers");
			boolean bFirst = true;

			// Names are joined with ", ", so travelers A and B give "A, B". A missing travelers
			// list throws before o is set, so no Traveller(s) entry is added.
			for (HashMap<String,Object> traveler : travelers) {
				if ( bFirst ) {
					bFirst = false;
					o = traveler.get("name");
				} else {
					o = o + ", " + traveler.get("name");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ( o != null ) {
			payload.put("Traveller(s)", o);
		}

		
		List<HashMap<String,Object>> flights = new ArrayList<HashMap<String,Object>>();
		try {
			List<HashMap<String,Object>> plist = (List<HashMap<String,Object>>)pl.get("flights");
			long t = System.currentTimeMillis();
			
			// A failure on any leg ends the loop, and legs already built stay in the list. FLIGHTS
			// is always added, even when it is empty.
			for (HashMap<String,Object> flight : plist) {
				title = flight.get("departAirportCode") + " to " + flight.get("arriveAirportCode");

				Object subTitle = flight.get("flightCarrier");
				Object departDate = flight.get("departDate");
				Object departTime = flight.get("departTime");
				Object departTz = flight.get("departTimeZoneName");
				// Date, time and zone name are concatenated with "", so a missing value becomes
				// the text null. The result is formatted against the current time t.
				long to = EdoUtilities.getTimeLong(departDate + "", departTime + "", departTz + "");
				String departTime2 = EdoUtilities.getTimeString(to, t, "t"); 

				Object arriveDate = flight.get("arriveDate");
				Object arriveTime = flight.get("arriveTime");
				Object arriveTz = flight.get("arriveTimeZoneName");
				long tz = EdoUtilities.getTimeLong(arriveDate + "", arriveTime + "", arriveTz + "");
				String arriveTime2 = EdoUtilities.getTimeString(tz, t, "t"); 

				HashMap<String,Object> flightItem = new HashMap<String,Object>();
				flightItem.put("title", title);
				flightItem.put("subTitle", subTitle);
				flightItem.put("Departure Time", departTime2);
				flightItem.put("Arrival Time", arriveTime2);

				flights.add(flightItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		payload.put("FLIGHTS", flights);
			
		HashMap<String,Object> format = new HashMap<String,Object>();
		List<String> order = new ArrayList<String>();
		order.add("Confirmation Number");
		order.add("Traveller(s)");
		order.add("Departure Time");
		order.add("Arrival Time");
		order.add("FLIGHTS");

		format.put("order", order);
		item.put("payload", payload);
		item.put("format", format);
		
		return item;
	}
	
	/**
	 * Builds a Train Itineraries card titled by station codes. It holds a confirmation number and
	 * one sub-item per train with its number, its raw depart value and its passenger names.
	 */
	private static HashMap<String,Object> buildTrainTask(Task task) {
		String category = "Train Itineraries";
		HashMap<String,Object> item = new HashMap<String,Object>();
		HashMap<String,Object> payload = new HashMap<String,Object>();
		
		item.put("taskType", task.taskType);
		item.put("taskId", task.taskId);

		HashMap<String,Object> pl = task.payload;
		String title = pl.get("departStationCode") + " to " + pl.get("arrivalStationCode");
		item.put("title", title);
		item.put("subTitle", category);

		// The payload key read is confirmtionNumber; the card label is Confirmation Number.
		Object o = pl.get("confirmtionNumber");
		if ( o != null ) {
			payload.put("Confirmation Number", o);
		}
		
		
		List<HashMap<String,Object>> trains = new ArrayList<HashMap<String,Object>>();
		try {
			List<HashMap<String,Object>> plist = (List<HashMap<String,Object>>)pl.get("trains");
			
			for (HashMap<String,Object> train : plist) {
				title = train.get("departStation") + " to " + train.get("arrivalStation");
				
				Object subTitle = train.get("trainNo");
				
				Object travelerNames = null;
				boolean bFirst = true;
				List<HashMap<String,Object>> passengers = (List<HashMap<String, Object>>) train.get("passengers");
				// Passengers are joined with ", ". A train with no passengers list throws, which
				// ends the loop; trains already built stay in the list.
				for (HashMap<String,Object> p : passengers) {
					if ( bFirst ) {
						bFirst = false;
						travelerNames = p.get("name");
					} else {
						travelerNames = travelerNames + ", " + p.get("name");
					}
				}
				
				// The depart value is shown unformatted, unlike flight times.
				Object departure = train.get("depart");


				HashMap<String,Object> trainItem = new HashMap<String,Object>(); 
				trainItem.put("title", title);
				trainItem.put("subTitle", subTitle);
				trainItem.put("Departure Time", departure);
				trainItem.put("Traveller(s)", travelerNames);

				trains.add(trainItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		HashMap<String,Object> format = new HashMap<String,Object>();
		List<String> order = new ArrayList<String>();
		order.add("Confirmation Number");
		order.add("Departure Time");
		order.add("Traveller(s)");
		order.add("TRAINS");

		format.put("order", order);

		// TRAINS is always added, even when it is empty.
		payload.put("TRAINS", trains);
		item.put("payload", payload);
		item.put("format", format);
		
		return item;
	}
}
