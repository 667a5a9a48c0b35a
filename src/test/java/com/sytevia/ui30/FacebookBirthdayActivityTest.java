package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.account.UserManager;
import com.sytevia.calendar.CalendarTestSupport;
import com.sytevia.calendar.EdoStoreBirthdayEvent;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.task.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A friend's birthday from the Facebook birthday calendar becomes a card; the user schedules a birthday e-mail. */
@RunWith(RobolectricTestRunner.class)
public class FacebookBirthdayActivityTest {

	@Before
	public void setUp() {
		CalendarTestSupport.registerProvider();
	}

	/** Sam's Facebook birthday calendar has Ann Lee's birthday; its card is opened. */
	static FacebookBirthdayActivity openBirthdayCard() {
		HashMap<String, Object> profile = new HashMap<String, Object>();
		profile.put("email", "sam@example.com");
		profile.put("firstName", "Sam");
		CalendarTestSupport.login(profile);
		long birthdays = CalendarTestSupport.calendar("facebook_birthday", "Birthdays", "sam@example.com",
				"com.facebook.auth.login", "birthdays@facebook.example");
		CalendarTestSupport.event(birthdays, "Ann Lee's birthday", null, null,
				CalendarTestSupport.minutesFromNow(3 * 24 * 60), CalendarTestSupport.minutesFromNow(4 * 24 * 60));

		final Integer[] stored = new Integer[1];
		new EdoStoreBirthdayEvent(new EdoOpHelperCallback() {
			@Override
			public void callback(int request, int result, String message, HashMap<String, Object> extras) {
				stored[0] = result;
			}
		}).execute();
		EdoTestHelper.waitFor("the birthday card", () -> stored[0] != null);
		assertEquals(Integer.valueOf(1), stored[0]);
		List<Task> cards = EdoSmartTaskDAL.getInstance().getTasksByType(Task.TaskTypeFacebookBirthday);
		assertEquals(1, cards.size());
		Task card = cards.get(0);
		assertEquals("Ann Lee", card.payload.get("receiverName"));

		Intent open = ActivityUtils.getIntent(Robolectric.buildActivity(Activity.class).create().get(), card);
		FacebookBirthdayActivity screen = Robolectric.buildActivity(FacebookBirthdayActivity.class, open).setup().get();
		TextView to = screen.findViewById(R.id.activity_facebook_birthday_to_name_txt);
		EdoTestHelper.waitFor("the card on screen", () -> to.getText().toString().startsWith("To Ann Lee:"));
		return screen;
	}

	@Test
	public void birthdayCardSchedulesABirthdayEmail() {
		FacebookBirthdayActivity screen = openBirthdayCard();
		String user = UserManager.getInstance().getUserName();
		Task card = screen.task;

		// The address comes from the contact list.
		screen.findViewById(R.id.activity_facebook_birthday_to_btn).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(ContactFastListActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("email", "ann@example.com"));
		assertEquals("ann@example.com", ((TextView) screen.findViewById(R.id.activity_facebook_birthday_to_txt)).getText().toString());
		((EditText) screen.findViewById(R.id.activity_facebook_birthday_message_edit)).setText("Happy birthday, Ann!");
		screen.findViewById(R.id.activity_facebook_birthday_schedule_post_btn).performClick();

		EdoTestHelper.waitFor("the scheduled e-mail", () -> !EdoTestHelper.server().getScheduledActions(user).isEmpty());
		Map<String, Object> scheduled = EdoTestHelper.server().getScheduledActions(user).get(0);
		assertEquals(card.taskId, scheduled.get("taskId"));
		String payload = scheduled.get("payload").toString();
		assertTrue(payload, payload.contains("message=Happy birthday, Ann!"));
		assertTrue(payload, payload.contains("receiverEmail=ann@example.com"));
		assertTrue(payload, payload.contains("senderEmail=sam@example.com"));
		assertTrue(payload, payload.contains("enabledActionIds=[56]"));
		EdoTestHelper.waitFor("the card to be scheduled", () -> EdoSmartTaskDAL.getInstance().getTaskState(card.taskId) == 5);
	}
}
