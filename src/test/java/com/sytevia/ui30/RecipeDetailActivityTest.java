package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.gear.R;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A do-it's settings page: loaded with its definition, saved from the page, permissions asked for, back through the page. */
@RunWith(RobolectricTestRunner.class)
public class RecipeDetailActivityTest {

	private static RecipeDetailActivity open(int doId) {
		Intent intent = new Intent(EdoTestHelper.app(), RecipeDetailActivity.class);
		intent.putExtra("TASK_TYPE", doId);
		RecipeDetailActivity activity = Robolectric.buildActivity(RecipeDetailActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the data service", () -> activity.dataService != null);
		return activity;
	}

	/** The page finishes loading, as the WebView reports it on a device. */
	private static EdoWebView pageLoaded(RecipeDetailActivity activity) {
		ViewGroup container = activity.findViewById(R.id.activity_recipe_setting_webview_container);
		EdoWebView webView = (EdoWebView) container.getChildAt(0);
		ShadowWebView shadow = shadowOf((WebView) webView);
		assertTrue(shadow.getLastLoadedUrl().endsWith("/html/doits.html"));
		shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
		EdoTestHelper.waitFor("the page's scripts", () -> true);
		return webView;
	}

	@Test
	public void savingFromThePageTurnsTheDoItOnAndSetsItsFence() {
		RecipesTestSupport.loginNewUser("detail@example.com", "Secret123");
		RecipeDetailActivity activity = open(250);
		EdoWebView webView = pageLoaded(activity);
		String js = shadowOf((WebView) webView).getLastEvaluatedJavascript();
		assertTrue(js, js.startsWith("edo.loadDodef('") && js.contains("Leaving a Place"));

		// The page saves its settings: on, with a place to leave.
		webView.performSelector("JSSavePref", "true",
				"{\"location\":{\"address\":\"1 Main St\",\"latitude\":37.4,\"longitude\":-122.1}}");
		EdoTestHelper.waitFor("the saved do-it", () -> RecipeManager.getInstance().isActive(250));
		assertEquals("1 Main St", ((java.util.Map<?, ?>) UserManager.getInstance().getPreference("250").doSettings.get("location")).get("address"));
		assertEquals(1, EdoUtilities.getPrefInt("geoFenceCount"));

		// Back asks the page first; the page answers and the screen closes.
		activity.onBackPressed();
		assertTrue(shadowOf((WebView) webView).getLastEvaluatedJavascript().contains("edo-back-button-pressed"));
		assertFalse(activity.isFinishing());
		webView.performSelector("JSPrefBack");
		EdoTestHelper.waitFor("the screen to close", activity::isFinishing);
	}

	@Test
	public void turningOnWithoutTheAccountAsksForIt() {
		RecipesTestSupport.loginNewUser("perm@example.com", "Secret123");
		RecipeDetailActivity activity = open(10);
		EdoWebView webView = pageLoaded(activity);
		webView.performSelector("JSToggleItem", "true");
		Intent request = StartTestSupport.nextScreen(activity);
		assertEquals(PermissionsRequestActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(10, request.getIntExtra("TASK_TYPE", 0));
	}
}
