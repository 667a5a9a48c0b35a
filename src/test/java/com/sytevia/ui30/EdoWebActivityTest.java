package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sytevia.gear.EdoTestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A card's link opens in the app's web screen. */
@RunWith(RobolectricTestRunner.class)
public class EdoWebActivityTest {

	@Test
	public void showsTheUrlAndHtmlItIsGiven() {
		// As JSOpenWebview builds it.
		Intent intent = new Intent(EdoTestHelper.app(), EdoWebActivity.class);
		intent.putExtra("url", "http://localhost/web/faq_mobile.php");
		EdoWebActivity activity = Robolectric.buildActivity(EdoWebActivity.class, intent).setup().get();
		assertEquals("http://localhost/web/faq_mobile.php", shadowOf(activity.webView).getLastLoadedUrl());

		Intent html = new Intent(EdoTestHelper.app(), EdoWebActivity.class);
		html.putExtra("htmlData", "<p>Hello</p>");
		html.putExtra("title", "Note");
		EdoWebActivity second = Robolectric.buildActivity(EdoWebActivity.class, html).setup().get();
		assertEquals("<p>Hello</p>", shadowOf(second.webView).getLastLoadDataWithBaseURL().data);
		assertEquals("Note", second.titleText.getText().toString());
	}
}
