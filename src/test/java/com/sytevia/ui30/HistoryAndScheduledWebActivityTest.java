package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebTestSupport;
import com.sytevia.webengine40.EdoWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history screen (account settings' History button) shows the completed cards. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndScheduledWebActivityTest {

	@Test
	public void historyShowsCompletedCards() throws Exception {
		IEdoDataService service = EdoWebTestSupport.loginNewUser("history1@example.com");
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("["
				+ "{\"taskId\":\"h1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Renew passport\"," + due + "},"
				+ "{\"taskId\":\"h2\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Call plumber\"," + due + "}]"));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById("h1"));

		Intent intent = new Intent(EdoTestHelper.app(), HistoryAndScheduledWebActivity.class);
		intent.putExtra("type", 1);
		HistoryAndScheduledWebActivity activity =
				Robolectric.buildActivity(HistoryAndScheduledWebActivity.class, intent).setup().get();
		assertEquals("History", ((TextView) activity.findViewById(R.id.common_title_title_txt)).getText().toString());
		EdoWebView web = (EdoWebView) ((ViewGroup) activity.findViewById(R.id.activity_history_and_scheduled_web_container)).getChildAt(0);
		EdoTestHelper.waitFor("the completed cards", () -> EdoWebTestSupport.sentJavascript(web).contains("', 2);"));
		String js = EdoWebTestSupport.sentJavascript(web);
		assertEquals(true, js.contains("Renew passport"));
		assertEquals(false, js.contains("Call plumber"));
	}
}
