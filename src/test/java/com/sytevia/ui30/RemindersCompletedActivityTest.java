package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sytevia.dal.EdoScheduleDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.services.DataServiceTestSupport;
import com.sytevia.services.IEdoDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The completed reminders: a tap opens one, a right swipe undoes it (scheduled again), a left swipe removes it. */
@RunWith(RobolectricTestRunner.class)
public class RemindersCompletedActivityTest {

	@Test
	public void completedListUndoesAndRemoves() {
		IEdoDataService service = EdoTestHelper.dataService();
		long now = System.currentTimeMillis() / 1000;
		service.addReminder(now + 3600, "Pay rent");
		service.addReminder(now + 7200, "Buy milk");
		String rent = RemindersActivityTest.idOf("Pay rent");
		String milk = RemindersActivityTest.idOf("Buy milk");
		DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById(rent));
		DataServiceTestSupport.awaitSmartListIdle(service);
		service.taskComplete(EdoSmartTaskDAL.getInstance().getTaskById(milk));
		DataServiceTestSupport.awaitSmartListIdle(service);
		assertEquals(EdoScheduledEntity.STATUS_CANCEL, EdoScheduleDAL.query(rent).status);

		RemindersCompletedActivity activity = Robolectric.buildActivity(RemindersCompletedActivity.class,
				new Intent(EdoTestHelper.app(), RemindersCompletedActivity.class)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.activity_reminders_completed_list);
		ReminderTestSupport.awaitTitles(activity.adapter, "Pay rent", "Buy milk");
		ReminderTestSupport.settle();

		ReminderTestSupport.tap(ReminderTestSupport.row(list, "Buy milk"));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(milk, detail.getStringExtra("TASK_ID"));

		ReminderTestSupport.swipe(ReminderTestSupport.row(list, "Pay rent"), true);
		assertEquals(4, EdoSmartTaskDAL.getInstance().getTaskState(rent));
		assertEquals(EdoScheduledEntity.STATUS_SCHEDUING, EdoScheduleDAL.query(rent).status);
		ReminderTestSupport.swipe(ReminderTestSupport.row(list, "Buy milk"), false);
		assertEquals(2, EdoSmartTaskDAL.getInstance().getTaskState(milk));
	}
}
