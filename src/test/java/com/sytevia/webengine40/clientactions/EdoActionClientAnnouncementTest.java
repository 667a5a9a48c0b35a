package com.sytevia.webengine40.clientactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytevia.gear.DoitTestSupport;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An announcement card calls the page function its payload names with the payload's arguments. */
@RunWith(RobolectricTestRunner.class)
public class EdoActionClientAnnouncementTest {

	@Test
	public void announcementOpensItsPageAndTheCardCompletes() {
		Map<String, Object> payload = new HashMap<>();
		payload.put("enabledActionIds", List.of(5736));
		payload.put("announcementId", "n1");
		payload.put("globalFunction", "JSOpenWebview");
		payload.put("globalArguments", List.of("http://example.com/news", "News", true));
		DoitTestSupport.login("ida@example.com", "secret7", List.of(DoitTestSupport.task("n1", 2083, "News", payload)));

		TaskDetailActivity a = DoitTestSupport.openTask("n1");
		DataServiceTestSupport.awaitSmartListIdle(EdoTestHelper.dataService());
		DoitTestSupport.page("JSExecuteTask", EdoUtilities.objToJsonString(DoitTestSupport.stored("n1")),
				"{\"taskId\":\"n1\",\"taskType\":2083}");
		Intent page = StartTestSupport.nextScreen(a);
		assertEquals(EdoWebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://example.com/news", page.getStringExtra("url"));
		assertEquals("News", page.getStringExtra("title"));
		assertTrue(page.getBooleanExtra("backToSmartList", false));
		EdoTestHelper.waitFor("the card completed", () -> DoitTestSupport.stored("n1").state == 6);
		assertTrue(a.isFinishing());
	}
}
