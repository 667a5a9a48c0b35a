package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.UserManager;
import com.sytevia.customcontrols.EdoTimeSaved;
import com.sytevia.dal.EdoCompletedSumDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.gear.StartTestSupport;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** Completed cards add up to time saved, which the user can share on Twitter and LinkedIn (signing in on the way). */
@RunWith(RobolectricTestRunner.class)
public class TimeSavedActivityTest {

	@Test
	public void completedCardsShowAsTimeSavedAndShareToTwitterAndLinkedIn() throws Exception {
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

		TimeSavedActivity activity = Robolectric.buildActivity(TimeSavedActivity.class,
				new Intent(EdoTestHelper.app(), TimeSavedActivity.class)).setup().get();
		final TextView count = activity.findViewById(R.id.activity_time_saved_task_count_txt);
		EdoTestHelper.waitFor("the completed count", () -> "2".equals(count.getText().toString()));
		// Two reminders of 30 s each.
		assertEquals("01 : 00", ((TextView) activity.findViewById(R.id.time_saved_indicator_time_saved_txt)).getText().toString());
		// The chart takes one row for each kind of card completed, also when more kinds come after it was laid out.
		EdoTimeSaved chart = activity.findViewById(R.id.activity_time_saved_list);
		chart.setData(Arrays.asList(new EdoCompletedSum(), new EdoCompletedSum(), new EdoCompletedSum()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3 * (int) activity.getResources().getDimension(R.dimen.item_height), chart.getHeight());
		// Given a fixed size, it takes that size.
		chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		assertEquals(200, chart.getMeasuredHeight());

		// Neither account is connected: each share signs in first, then posts what the user types.
		int[][] shares = {{R.id.activity_time_saved_twitter_btn, 5}, {R.id.activity_time_saved_linkedin_btn, 14}};
		for (int[] share : shares) {
			activity.findViewById(share[0]).performClick();
			SocialTestSupport.signInOnPage();
			Intent edit = StartTestSupport.nextScreen(activity);
			assertEquals(ShareInfoEditActivity.class.getName(), edit.getComponent().getClassName());
			assertEquals(share[1], edit.getIntExtra("type", 0));
			assertEquals(60, edit.getIntExtra("var1", 0));
			ShareInfoEditActivity screen = Robolectric.buildActivity(ShareInfoEditActivity.class, edit).setup().get();
			((EditText) screen.findViewById(R.id.activity_share_info_edit_input_edit)).setText("Saved a minute & more");
			screen.findViewById(R.id.common_title_right_txt).performClick();
			EdoTestHelper.waitFor("the post", screen::isFinishing);
			Map<String, String> post = SocialTestSupport.hosts().getPosts().get(SocialTestSupport.hosts().getPosts().size() - 1);
			assertEquals(share[1] == 5 ? "twitter" : "linkedin", post.get("network"));
			assertEquals("Saved a minute & more", post.get("text"));
			assertEquals(UserManager.getInstance().getAccessToken(share[1], null), post.get("token"));
		}
	}

	@Test
	public void clearingLocalDataStartsTheCompletedCountAgain() throws Exception {
		IEdoDataService service = RecipesTestSupport.loginNewUser("cleared@example.com", "Secret123");
		EdoTestHelper.waitFor("the completed sums", () -> EdoCompletedSumDAL.completedAggregate != null);
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree(
				"[{\"taskId\":\"t1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Call mum\"," + due + "}]"));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById("t1"));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);

		// Clearing local data drops the cards and the totals; the next card counts from zero.
		service.clearLocalData();
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree(
				"[{\"taskId\":\"t2\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Pay rent\"," + due + "}]"));
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById("t2"));

		TimeSavedActivity activity = Robolectric.buildActivity(TimeSavedActivity.class,
				new Intent(EdoTestHelper.app(), TimeSavedActivity.class)).setup().get();
		final TextView count = activity.findViewById(R.id.activity_time_saved_task_count_txt);
		EdoTestHelper.waitFor("the completed count", () -> !"0".equals(count.getText().toString()));
		assertEquals("1", count.getText().toString());
		assertEquals("00 : 30", ((TextView) activity.findViewById(R.id.time_saved_indicator_time_saved_txt)).getText().toString());
	}
}
