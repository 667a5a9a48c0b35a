package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Units, the default calendar, MobileIron and the ring tone screen with its per do-it notifications. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	@Test
	public void unitsSavedOnLeavingAndNotificationsPerDoIt() {
		IEdoDataService service = RecipesTestSupport.loginNewUser("prefs@example.com", "Secret123");
		EdoUtilities.setPref("default_calendar", "3;Work");
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(EdoTestHelper.app(), PreferencesActivity.class)).setup().get();
		final TextView calendars = activity.findViewById(R.id.activity_preferences_calendar_selection);
		EdoTestHelper.waitFor("the calendars", () -> calendars.getText().toString().startsWith("Linked Calendars("));
		assertEquals("Default Calendar(Work)",
				((TextView) activity.findViewById(R.id.activity_preferences_default_calendar)).getText().toString());

		// A free user can't turn MobileIron on.
		activity.findViewById(R.id.activity_preferences_mobileiron_btn).performClick();
		assertNull(service.getAppPreference("mobileiron"));

		// The calendar lists open over the screen.
		activity.findViewById(R.id.activity_preferences_calendar_selection).performClick();
		activity.findViewById(R.id.activity_preferences_default_calendar).performClick();
		EdoTestHelper.waitFor("the calendar lists", () -> activity.getSupportFragmentManager().findFragmentByTag("calendar_accounts") != null
				&& activity.getSupportFragmentManager().findFragmentByTag("default_calendar_account") != null);

		// Celsius; distance never set. Leaving saves.
		activity.findViewById(R.id.activity_preferences_temperature_value).performClick();
		activity.findViewById(R.id.common_title_left_img).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("c", service.getAppPreference("temperature"));

		activity.findViewById(R.id.activity_preferences_ring_btn).performClick();
		Intent ring = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotificationSettingsActivity.class.getName(), ring.getComponent().getClassName());
		NotificationSettingsActivity notifications = Robolectric.buildActivity(NotificationSettingsActivity.class, ring).setup().get();
		final ListView list = notifications.findViewById(R.id.activity_notifications_list);
		EdoTestHelper.waitFor("the do-it notifications", () -> list.getAdapter().getCount() == 1);
		// The ring tone picker answers "Silent".
		notifications.findViewById(R.id.activity_notifications_ring_btn).performClick();
		Intent picker = shadowOf(notifications).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(notifications).receiveResult(picker, Activity.RESULT_OK, new Intent());
		assertEquals("Silent", ((TextView) notifications.findViewById(R.id.activity_notifications_ring_values_txt)).getText().toString());
		assertEquals("null", EdoUtilities.getPref("ring"));

		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Meetings", ((TextView) row.findViewById(R.id.item_recipe_title)).getText().toString());
		row.performClick();
		notifications.onBackPressed();
		assertTrue(notifications.isFinishing());
		assertEquals(Boolean.FALSE, UserManager.getInstance().getPreference("2012").doSettings.get("_taskNotifEnabled"));
	}
}
