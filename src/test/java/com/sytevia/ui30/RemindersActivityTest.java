package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reminder list: add row, hint, open reminders, a completed footer; swipes complete and remove. */
@RunWith(RobolectricTestRunner.class)
public class RemindersActivityTest {

	static String idOf(String title) {
		for (Task t : EdoSmartTaskDAL.getInstance().getTasksByType(2083)) {
			if (title.equals(t.title)) {
				return t.getTaskId();
			}
		}
		throw new AssertionError("no reminder " + title);
	}

	@Test
	public void listSwipesTapsAndFooter() {
		IEdoDataService service = EdoTestHelper.dataService();
		long now = System.currentTimeMillis() / 1000;
		service.addReminder(now + 3600, "Pay rent");
		service.addReminder(now + 7200, "Buy milk");
		service.addReminder(now + 9000, "Done already");
		DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById(idOf("Done already")));

		RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class,
				new Intent(EdoTestHelper.app(), RemindersActivity.class)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.activity_reminders_list);
		EdoTestHelper.waitFor("the reminders", () -> list.getAdapter().getCount() == 5);

		ReminderTestSupport.settle();
		ReminderTestSupport.row(list, "Add a Reminder");
		ReminderTestSupport.row(list, "Swipe right to complete");
		TextView footer = (TextView) activity.findViewById(R.id.item_reminder_footer_title);
		assertEquals("1 Completed", footer.getText().toString());

		// The title's plus and the add row open the add screen.
		activity.findViewById(R.id.common_title_right_img).performClick();
		assertEquals(ReminderAddActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		ReminderTestSupport.settle();
		ReminderTestSupport.tap(ReminderTestSupport.row(list, "Add a Reminder"));
		assertEquals(ReminderAddActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A reminder opens its detail.
		ReminderTestSupport.tap(ReminderTestSupport.row(list, "Pay rent"));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(idOf("Pay rent"), detail.getStringExtra("TASK_ID"));

		// Right completes, left removes; the hint moves on.
		ReminderTestSupport.swipe(ReminderTestSupport.row(list, "Pay rent"), true);
		assertEquals(6, EdoSmartTaskDAL.getInstance().getTaskState(idOf("Pay rent")));
		ReminderTestSupport.awaitTitles(activity.adapter, "Add a Reminder", "Swipe right to complete", "Buy milk");
		ReminderTestSupport.settle();
		ReminderTestSupport.swipe(ReminderTestSupport.row(list, "Buy milk"), false);
		assertEquals(2, EdoSmartTaskDAL.getInstance().getTaskState(idOf("Buy milk")));
		ReminderTestSupport.awaitTitles(activity.adapter, "Add a Reminder", "Swipe right to complete");
		ReminderTestSupport.settle();
		ReminderTestSupport.swipe(ReminderTestSupport.row(list, "Swipe right to complete"), true);
		ReminderTestSupport.row(list, "Swipe right to undo");
		ReminderTestSupport.await("the footer", () -> "2 Completed".equals(footer.getText().toString()));

		// The footer opens the completed list.
		footer.performClick();
		assertEquals(RemindersCompletedActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
