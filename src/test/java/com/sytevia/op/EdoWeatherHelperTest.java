package com.sytevia.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.SocialTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The weather card: do-it 2011 on, a location fix, and the unit the user picks starts the update. */
@RunWith(RobolectricTestRunner.class)
public class EdoWeatherHelperTest {

	@Test
	public void pickingAUnitBringsTheWeatherCardForTheCurrentPlace() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("weather@example.com", "Secret123");
		EdoTestHelper.load();
		SocialTestSupport.locationFix(37.7749, -122.4194);
		service.saveUserSettings(2011, true, null);
		EdoTestHelper.waitFor("the do-it on", () -> RecipeManager.getInstance().isActive(2011));

		service.setAppPreference("temperature", "c");
		EdoTestHelper.waitFor("the weather card", () -> !EdoSmartTaskDAL.getInstance().getTasksByType(2011).isEmpty());

		Task card = EdoSmartTaskDAL.getInstance().getTasksByType(2011).get(0);
		assertEquals("San Francisco", card.payload.get("city"));
		assertEquals("CA", card.payload.get("state"));
		// Celsius, as chosen: the current temperature is the rounded temp_c.
		assertEquals(String.valueOf(Math.round(Double.parseDouble(card.payload.get("temp_c").toString()))), card.payload.get("currTemp"));
		List<?> days = (List<?>) card.payload.get("forecasts");
		assertEquals(6, days.size());
		assertTrue(card.iconUrl, card.iconUrl.contains("/images/weather/") && card.iconUrl.endsWith(".png"));
	}
}
