package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.dal.EdoScheduleDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.schedule.EdoScheduledEntity;
import com.sytevia.schedule.ScheduledReceiver;
import com.sytevia.task.Task;
import com.sytevia.ui30.fragment.EdoDateTimePickerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** A user names a reminder, picks its time and adds it: a stored, scheduled 2083 task. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAddActivityTest {

	private ReminderAddActivity open() {
		EdoTestHelper.dataService();
		ActivityController<ReminderAddActivity> controller = Robolectric.buildActivity(ReminderAddActivity.class,
				new Intent(EdoTestHelper.app(), ReminderAddActivity.class)).setup();
		return controller.get();
	}

	@Test
	public void titleAndPickedTimeAddAScheduledReminder() throws Exception {
		ReminderAddActivity activity = open();
		// The default is the next of 9, 13, 17, 20 h, shown in the long date format.
		Calendar def = Calendar.getInstance();
		int hour = def.get(Calendar.HOUR_OF_DAY);
		if (hour >= 17) {
			def.add(Calendar.DATE, 1);
		}
		def.set(Calendar.HOUR_OF_DAY, hour < 6 ? 9 : hour < 10 ? 13 : hour < 13 ? 17 : hour < 17 ? 20 : 9);
		def.set(Calendar.MINUTE, 0);
		def.set(Calendar.SECOND, 0);
		SimpleDateFormat shown = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
		TextView when = (TextView) activity.findViewById(R.id.activity_reminder_when_txt);
		assertEquals(shown.format(def.getTime()), when.getText().toString());

		// When: the picker opens on the default; the user moves it to tomorrow 8:30 and confirms.
		activity.findViewById(R.id.activity_reminder_when_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EdoDateTimePickerFragment picker = (EdoDateTimePickerFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("date_time_picker");
		assertNotNull(picker);
		AlertDialog dialog = (AlertDialog) picker.getDialog();
		Calendar chosen = Calendar.getInstance();
		chosen.add(Calendar.DATE, 1);
		android.widget.DatePicker date = (android.widget.DatePicker) dialog.findViewById(R.id.datePicker1);
		android.widget.TimePicker time = (android.widget.TimePicker) dialog.findViewById(R.id.timePicker1);
		date.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DATE));
		time.setCurrentHour(8);
		time.setCurrentMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chosen.set(Calendar.HOUR_OF_DAY, 8);
		chosen.set(Calendar.MINUTE, 30);
		assertEquals(shown.format(chosen.getTime()), when.getText().toString());

		// Add, after the one-second guard has passed.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		((EditText) activity.findViewById(R.id.activity_reminder_add_title_edit)).setText("  Call the bank ");
		activity.findViewById(R.id.activity_reminder_add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<Task> reminders = EdoSmartTaskDAL.getInstance().getTasksByType(2083);
		assertEquals(1, reminders.size());
		Task task = reminders.get(0);
		assertEquals("Call the bank", task.title);
		assertEquals(chosen.getTimeInMillis() / 60000, task.dueDate / 60);
		EdoScheduledEntity entity = EdoScheduleDAL.query(task.getTaskId());
		assertNotNull(entity);
		assertEquals(EdoScheduledEntity.STATUS_SCHEDUING, entity.status);
		assertEquals(entity.time, EdoTestHelper.alarms(ScheduledReceiver.class).get(0).getTriggerAtMs());

		// The first reminder shows the success alert; dismissing it closes the screen.
		android.app.Dialog success = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Success", ((TextView) success.findViewById(R.id.dialog_layout_alert_title_txt)).getText().toString());
		assertFalse(activity.isFinishing());
		success.findViewById(R.id.dialog_layout_alert_button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyTitleIsRefused() {
		ReminderAddActivity activity = open();
		((EditText) activity.findViewById(R.id.activity_reminder_add_title_edit)).setText("   ");
		activity.findViewById(R.id.activity_reminder_add_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Oops!\nPlease enter a reminder name.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(0, EdoSmartTaskDAL.getInstance().getTasksByType(2083).size());
	}
}
