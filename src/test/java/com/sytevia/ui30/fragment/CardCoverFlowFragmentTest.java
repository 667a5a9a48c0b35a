package com.sytevia.ui30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.RecipeListActivity;
import com.sytevia.webengine40.EdoWebTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The do-its list's card preview: the bundled preview page filled with the user's do-its. */
@RunWith(RobolectricTestRunner.class)
public class CardCoverFlowFragmentTest {

	@Test
	public void previewShowsTheDoItsAndCloses() {
		EdoWebTestSupport.loginNewUser("preview1@example.com");
		RecipeListActivity activity = Robolectric.buildActivity(RecipeListActivity.class,
				new Intent(EdoTestHelper.app(), RecipeListActivity.class)).setup().get();
		activity.findViewById(R.id.activity_recipe2_card_preview_btn).performClick();
		EdoTestHelper.waitFor("the preview", () ->
				activity.getSupportFragmentManager().findFragmentByTag("card_cover_flow") != null);
		CardCoverFlowFragment preview =
				(CardCoverFlowFragment) activity.getSupportFragmentManager().findFragmentByTag("card_cover_flow");
		WebView web = preview.getDialog().findViewById(R.id.activity_card_cover_flow_webview);
		EdoTestHelper.waitFor("the filled page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/edong/html/xxx", page.baseUrl);
		assertFalse(page.data, page.data.contains("${"));
		assertTrue(page.data, page.data.contains("var cards = [{"));

		preview.getDialog().findViewById(R.id.activity_card_cover_flow_close_btn).performClick();
		EdoTestHelper.waitFor("the preview to close", () ->
				activity.getSupportFragmentManager().findFragmentByTag("card_cover_flow") == null);
	}
}
