package com.sytevia.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.SocialTestSupport;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Home and work cards: each do-it's place gives a driving time from the current location; a new distance unit redoes both. */
@RunWith(RobolectricTestRunner.class)
public class EdoDirectionsHelperTest {

	private static HashMap<String, Object> place(String address, String lat, String lng) {
		HashMap<String, Object> location = new HashMap<>();
		location.put("address", address);
		location.put("latitude", lat);
		location.put("longitude", lng);
		HashMap<String, Object> settings = new HashMap<>();
		settings.put("location", location);
		return settings;
	}

	private static Task card(int type) {
		List<Task> tasks = EdoSmartTaskDAL.getInstance().getTasksByType(type);
		return tasks.isEmpty() ? null : tasks.get(0);
	}

	private static boolean inMiles(int type) {
		Task t = card(type);
		return t != null && String.valueOf(t.payload.get("distance")).endsWith(" mi");
	}

	@Test
	public void homeAndWorkCardsCarryTheDrivingTimeFromHere() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("directions@example.com", "Secret123");
		EdoTestHelper.load();
		SocialTestSupport.locationFix(37.4419, -122.1430); // Palo Alto
		service.saveUserSettings(2002, true, place("1 Market St, San Francisco, CA", "37.7749", "-122.4194"));
		EdoTestHelper.waitFor("the home card", () -> card(2002) != null && card(2002).payload.get("drivingTimeInterval") != null);
		service.saveUserSettings(2003, true, place("200 Santa Clara St, San Jose, CA", "37.3382", "-121.8863"));
		EdoTestHelper.waitFor("the work card", () -> card(2003) != null && card(2003).payload.get("drivingTimeInterval") != null);

		service.setAppPreference("distance", "mi");
		EdoTestHelper.waitFor("both cards in miles", () -> inMiles(2002) && inMiles(2003));
		long home = Long.parseLong(card(2002).payload.get("drivingTimeInterval").toString());
		long work = Long.parseLong(card(2003).payload.get("drivingTimeInterval").toString());
		// San Jose is nearer to Palo Alto than San Francisco is.
		assertTrue(home + " vs " + work, work > 0 && work < home);
		assertTrue(String.valueOf(card(2002).payload.get("drivingTimeString")).endsWith("mins"));
	}

	@Test
	public void eachRoundReportsItsOwnCountAndAStartDuringOneIsRefused() throws Exception {
		RecipesTestSupport.loginNewUser("rounds@example.com", "Secret123");
		EdoTestHelper.load();
		// A meeting card with a known distance: each round writes it in the user's unit and counts it.
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("[{\"taskId\":\"m1\",\"taskType\":2012,"
				+ "\"group\":2,\"state\":1,\"title\":\"Budget review\",\"payload\":{\"distanceInMeter\":\"2500\"}}]"));
		List<Integer> reports = new ArrayList<>();
		EdoDirectionsHelper helper = new EdoDirectionsHelper(7, (request, result, message, extras) -> reports.add(result));
		helper.execute();
		helper.execute(); // while the first round runs
		EdoTestHelper.waitFor("the first round", () -> reports.size() == 2);
		helper.execute();
		EdoTestHelper.waitFor("the next round", () -> reports.size() == 3);
		assertEquals(Arrays.asList(-2, 1, 1), reports);
	}
}
