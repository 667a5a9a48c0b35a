package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sytevia.common.EdoEnvironment;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.ui30.fragment.EdoShareFragment;
import com.sytevia.webengine40.EdoWebTestSupport;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The card page's calls into the app, made as the page makes them (GAJavaScript.performSelector). */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityWithCardJSTest {

	/** A fresh smart list for each call: the screen ignores a second tap within a second. */
	private static SmartTaskActivity open() {
		Intent intent = new Intent(EdoTestHelper.app(), SmartTaskActivity.class);
		return Robolectric.buildActivity(SmartTaskActivity.class, intent).setup().get();
	}

	private static String next(SmartTaskActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void pageCallsOpenScreensShareAndFetch() {
		EdoWebTestSupport.loginNewUser("bridge1@example.com");
		EdoWebView web = EdoWebdoEngine.getWebView(EdoWebdoEngine.WEBVIEW_CARDS);

		SmartTaskActivity activity = open();
		web.performSelector("JSGotoTaskDetail", "{\"taskId\":\"c1\",\"taskType\":7}");
		assertEquals(DuplicateContactActivity.class.getName(), next(activity));

		activity = open();
		web.performSelector("JSShowMore", "{\"taskType\":2083,\"title\":\"Bills\"}");
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupedTaskWebActivity.class.getName(), more.getComponent().getClassName());
		assertEquals(2083, more.getIntExtra("TASK_TYPE", 0));
		assertEquals("Bills", more.getStringExtra("title"));

		activity = open();
		web.performSelector("JSOpenNativePage", "{\"page\":\"JSViewMergedContacts\"}");
		assertEquals(ContactRestoreActivity.class.getName(), next(activity));

		SmartTaskActivity sharing = open();
		web.performSelector("JSShareTask", "{\"text\":\"Pay rent\"}");
		EdoTestHelper.waitFor("the share sheet",
				() -> sharing.getSupportFragmentManager().findFragmentByTag("share") instanceof EdoShareFragment);

		SmartTaskActivity premium = open();
		web.performSelector("JSStartPremiumFlow", "buy", "120");
		assertEquals(BusinessWebActivity.class.getName(), next(premium));

		web.performSelector("JSAjax", EdoEnvironment.getServerUrl() + "/configuration/getEDConfiguration",
				"{\"method\":\"get\"}", "onConfig", "cfg");
		EdoTestHelper.waitFor("the page's request answered",
				() -> EdoWebTestSupport.sentJavascript(web).contains("edo.callback('onConfig'"));
		String js = EdoWebTestSupport.sentJavascript(web);
		assertTrue(js, js.contains("\\\"status\\\":200") && js.contains("\\\"tag\\\":\\\"cfg\\\""));
	}
}
