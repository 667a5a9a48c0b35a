package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytevia.billing.util.BillingTestSupport;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebTestSupport;
import com.sytevia.webengine40.EdoWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** One card type's cards ("More" on a card), and deleting them all. */
@RunWith(RobolectricTestRunner.class)
public class GroupedTaskWebActivityTest {

	@Test
	public void showsOneTypesCardsAndDeletesThemAll() throws Exception {
		EdoWebTestSupport.loginNewUser("group1@example.com");
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("["
				+ "{\"taskId\":\"g1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Pay rent\"," + due + "},"
				+ "{\"taskId\":\"g2\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Pay gas\"," + due + "}]"));

		// As the card page's "More" button opens it (JSShowMore).
		Intent intent = new Intent(EdoTestHelper.app(), GroupedTaskWebActivity.class);
		intent.putExtra("TASK_TYPE", 2083);
		intent.putExtra("title", "Bills");
		GroupedTaskWebActivity activity = Robolectric.buildActivity(GroupedTaskWebActivity.class, intent).setup().get();
		assertEquals("Bills", ((TextView) activity.findViewById(R.id.common_title_title_txt)).getText().toString());
		EdoWebView web = (EdoWebView) ((ViewGroup) activity.findViewById(R.id.activity_groupedtask_web_container)).getChildAt(0);
		EdoTestHelper.waitFor("the group's cards", () -> {
			String js = EdoWebTestSupport.sentJavascript(web);
			return js.contains("Pay rent") && js.contains("Pay gas") && js.contains("', 3);");
		});

		activity.findViewById(R.id.common_title_right_img).performClick();
		BillingTestSupport.clickInDialog(activity, "confirm", R.id.dialog_layout_alert_button1);
		EdoTestHelper.waitFor("the screen to close", activity::isFinishing);
		assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		assertEquals(2, EdoSmartTaskDAL.getInstance().getTaskState("g1"));
		assertEquals(2, EdoSmartTaskDAL.getInstance().getTaskState("g2"));
	}
}
