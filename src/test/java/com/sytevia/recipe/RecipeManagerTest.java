package com.sytevia.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoConfig2;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Do-its and config come from the app's own asset files at start, and do-its sync from the server once a user is in. */
@RunWith(RobolectricTestRunner.class)
public class RecipeManagerTest {

	@Test
	public void doItsAndConfigLoadFromAssetsThenSyncFromServer() throws Exception {
		EdoTestHelper.dataService();
		JsonNode dodef = EdoUtilities.jsonMapper().readTree(new File("src/main/assets/data/edoDodef.json"));
		RecipeManager recipes = RecipeManager.getInstance();
		assertEquals(dodef.get("dodefs").size(), recipes.getRecipes().size());
		assertEquals("Leaving a Place", recipes.getRecipeByType("250").displayName);
		assertEquals(2042, recipes.getRecipeByType("2012").triggerId);
		assertTrue(recipes.getManagedRecipe().get(0).name.equals("Calendar & Reminders"));
		// data/edoConfigs.json and edong/html/config.json.
		assertEquals("$59.99", EdoConfig.getInstance().flashbackContactsPrice());
		assertTrue(RecipeManager.isBusinessFeature(5488));
		assertTrue(EdoConfig2.groupedCardIds().contains(2083));

		// A logged-in user's app load fetches the definitions from the server and keeps them.
		RecipesTestSupport.loginNewUser("recipes@example.com", "Secret123");
		EdoTestHelper.waitFor("the synced definitions", () -> {
			String last = EdoUtilities.getPref("lastGetDefActivity-102");
			return last != null && Long.parseLong(last) > 1405051200L;
		});
		assertTrue(EdoTestHelper.app().getFileStreamPath("edoRecipes.json").exists());
		assertEquals("Leaving a Place", recipes.getRecipeByType("250").displayName);
	}
}
