package com.sytevia.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.EmptyActivity;
import com.sytevia.ui30.ExpiredAccountListActivity;
import com.sytevia.ui30.FeedbackActivity;
import com.sytevia.ui30.FirstTimeStaticActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** App events become prompts only while the smart list (or another allowed screen) is in front. */
@RunWith(RobolectricTestRunner.class)
public class AppEventReciverTest {

	private static Intent send(String action) {
		Context app = EdoTestHelper.app();
		Intent i = new Intent(app, AppEventReciver.class);
		i.putExtra("action", action);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(EdoTestHelper.app()).getNextStartedActivity();
	}

	private static EmptyActivity prompt(Intent started) {
		assertEquals(EmptyActivity.class.getName(), started.getComponent().getClassName());
		EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void eventsOpenTheirPromptsWhileTheSmartListIsInFront() {
		EdoTestHelper.dataService();
		// Nothing in front: the event is dropped.
		assertNull(send("p_cong"));

		EdoApplication.foreground(EdoTestHelper.app(), "SmartTaskActivity");

		// Rating: "hate it" leads to the feedback screen.
		EmptyActivity rating = prompt(send("RATING"));
		DialogFragment confirm = (DialogFragment) rating.getSupportFragmentManager().findFragmentByTag("confirm");
		assertEquals(rating.getString(R.string.rate_message),
				((TextView) confirm.getDialog().findViewById(R.id.dialog_layout_alert_message_txt)).getText().toString());
		confirm.getDialog().findViewById(R.id.dialog_layout_alert_button2).performClick();
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(rating).getNextStartedActivity().getComponent().getClassName());

		// Congratulations: premium, business and flashback, each clearing its flag.
		EdoUtilities.setPrefInt("premiumCongrats", 1);
		EdoUtilities.setPrefInt("flashbackCongrats", 1);
		for (String action : new String[] {"p_cong", "b_cong", "f_cong"}) {
			EmptyActivity cong = prompt(send(action));
			assertNotNull(action, cong.getSupportFragmentManager().findFragmentByTag("congratulations"));
		}
		assertEquals(0, EdoUtilities.getPrefInt("premiumCongrats"));
		assertEquals(0, EdoUtilities.getPrefInt("flashbackCongrats"));

		// The free-premium offer: the data service arms it on an S5 for a free user; 10 s later it shows.
		ShadowBuild.setModel("SM-G900F");
		EdoTestHelper.dataService().promptPremiumFree();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) EdoTestHelper.app().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.getType());
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		EmptyActivity offer = prompt(shadowOf(EdoTestHelper.app()).getNextStartedActivity());
		assertTrue(offer.getSupportFragmentManager().findFragmentByTag("action") instanceof EmptyActivity.MyPremiumFragment);
		assertEquals(1, EdoUtilities.getPrefInt("showPremiumFree"));

		// Upgrade token: back to the first screen to reconnect.
		EdoUtilities.setPref("upgradeToken", "1");
		EmptyActivity upgrade = prompt(send("upgradeToken"));
		assertEquals(FirstTimeStaticActivity.class.getName(),
				shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Please reconnect your account for ExampleApp to resume service.", ShadowToast.getTextOfLatestToast());

		// Expired accounts: at most once an hour.
		assertEquals(ExpiredAccountListActivity.class.getName(), send("account_connection").getComponent().getClassName());
		assertNull(send("account_connection"));
	}
}
