package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.sytevia.dal.EdoCompletedSumDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Completed cards add up to time saved, which the user can share. */
@RunWith(RobolectricTestRunner.class)
public class TimeSavedActivityTest {

	@Test
	public void completedCardsShowAsTimeSavedAndShareToTwitter() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser("saved@example.com", "Secret123");
		// The log-in's app load brings the user's completed sums from the server first.
		EdoTestHelper.waitFor("the completed sums", () -> EdoCompletedSumDAL.completedAggregate != null);
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("["
				+ "{\"taskId\":\"t1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Call mum\"," + due + "},"
				+ "{\"taskId\":\"t2\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Pay rent\"," + due + "}]"));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById("t1"));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById("t2"));
		// Twitter connected, as the sign-in hands it to the service.
		HashMap<String, Object> twitter = new HashMap<>();
		twitter.put("accessToken", "tw-token");
		twitter.put("secretToken", "tw-secret");
		service.addAccount(5, twitter);

		TimeSavedActivity activity = Robolectric.buildActivity(TimeSavedActivity.class,
				new Intent(EdoTestHelper.app(), TimeSavedActivity.class)).setup().get();
		final TextView count = activity.findViewById(R.id.activity_time_saved_task_count_txt);
		EdoTestHelper.waitFor("the completed count", () -> "2".equals(count.getText().toString()));
		// Two reminders of 30 s each.
		assertEquals("01 : 00", ((TextView) activity.findViewById(R.id.time_saved_indicator_time_saved_txt)).getText().toString());

		activity.findViewById(R.id.activity_time_saved_twitter_btn).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShareInfoEditActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(5, share.getIntExtra("type", 0));
		assertEquals(60, share.getIntExtra("var1", 0));
	}
}
