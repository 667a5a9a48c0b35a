package com.sytevia.ui30.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.task.Task;
import com.sytevia.ui30.PreferencesActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Preferences: unticking a calendar account discards its meeting cards; the default calendar is chosen from the owned ones. */
@RunWith(RobolectricTestRunner.class)
public class EdoCalendarAccountFragmentTest {

	@Before
	public void setUp() {
		CalendarTestSupport.registerProvider();
	}

	static Task card(String title) {
		for (Task t : EdoSmartTaskDAL.getInstance().getTasksByType(2012)) {
			if (title.equals(t.title)) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void hidingAnAccountDiscardsItsCardsAndTheDefaultCalendarIsChosen() {
		CalendarTestSupport.login();
		long work = CalendarTestSupport.calendar("me@example.com", "Work", "me@example.com", "com.google", "me@example.com");
		long home = CalendarTestSupport.calendar("home", "Home", "me@example.com", "com.google", "me@example.com");
		long office = CalendarTestSupport.calendar("office", "Office", "me@corp.example.com", "com.exchange", "me@corp.example.com");
		CalendarTestSupport.event(work, "Standup", null, null, CalendarTestSupport.minutesFromNow(60), CalendarTestSupport.minutesFromNow(120));
		CalendarTestSupport.event(office, "Board meeting", null, null, CalendarTestSupport.minutesFromNow(60), CalendarTestSupport.minutesFromNow(120));
		EdoTestHelper.discover(2, "two meeting cards", () -> card("Standup") != null && card("Board meeting") != null);
		String standup = card("Standup").taskId;
		String board = card("Board meeting").taskId;

		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TextView linked = prefs.findViewById(R.id.activity_preferences_calendar_selection);
		EdoTestHelper.waitFor("the preferences", () -> linked.getText().length() > 0);
		assertEquals("Linked Calendars(2)", linked.getText().toString());

		linked.performClick();
		EdoTestHelper.waitFor("the calendar list", () -> prefs.getSupportFragmentManager().findFragmentByTag("calendar_accounts") != null);
		EdoCalendarAccountFragment accounts = (EdoCalendarAccountFragment) prefs.getSupportFragmentManager().findFragmentByTag("calendar_accounts");
		ListView list = accounts.getView().findViewById(R.id.dialog_layout_action_sheet_list);
		assertEquals(3, list.getCount());
		assertEquals("Work/Home", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.item_calendar_display_name)).getText().toString());
		list.performItemClick(null, 2, 2);
		EdoTestHelper.waitFor("the service", () -> accounts.dataService != null);
		accounts.getView().findViewById(R.id.dialog_layout_action_sheet_button1).performClick();

		EdoTestHelper.waitFor("the office card to be discarded",
				() -> EdoSmartTaskDAL.getInstance().getTaskState(board) == Task.TaskExpiredState);
		assertEquals("me@corp.example.comme@corp.example.comcom.exchange;", EdoUtilities.getPref("calendar_accounts_hide"));
		assertNotEquals(Task.TaskExpiredState, EdoSmartTaskDAL.getInstance().getTaskState(standup));
		assertEquals("Linked Calendars(1)", linked.getText().toString());

		TextView defaultCalendar = prefs.findViewById(R.id.activity_preferences_default_calendar);
		assertEquals("Default Calendar(Work)", defaultCalendar.getText().toString());
		defaultCalendar.performClick();
		EdoTestHelper.waitFor("the owned calendars", () -> prefs.getSupportFragmentManager().findFragmentByTag("default_calendar_account") != null);
		ListView owned = prefs.getSupportFragmentManager().findFragmentByTag("default_calendar_account").getView()
				.findViewById(R.id.dialog_layout_action_sheet_list);
		assertEquals(3, owned.getCount());
		owned.performItemClick(null, 1, 1);
		assertEquals(home + ";Home", EdoUtilities.getPref("default_calendar"));
		assertEquals("Default Calendar(Home)", defaultCalendar.getText().toString());
	}
}
