package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.test.TestToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The account hub: plan, name, joined date, version, and each button to its screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

	@Test
	public void showsTheAccountAndEachButtonOpensItsScreen() {
		RecipesTestSupport.loginNewUser("hub@example.com", "Secret123");
		AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
				new Intent(EdoTestHelper.app(), AccountSettingsActivity.class)).setup().get();
		final TextView name = activity.findViewById(R.id.activity_account_settings_profile_txt);
		// The log-in's load brings the user's name; the screen shows it when the service reports the change.
		EdoTestHelper.waitFor("the account's name", () -> "Ada Lovelace".equals(name.getText().toString()));
		assertTrue(((TextView) activity.findViewById(R.id.activity_account_settings_profile_join_time_txt)).getText().toString().startsWith("Joined "));
		assertTrue(((TextView) activity.findViewById(R.id.activity_account_settings_version_txt)).getText().toString().startsWith("Version "));
		// A free user sees the upgrade offers.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_account_settings_free_account_container).getVisibility());

		Object[][] buttons = {
				{R.id.activity_account_settings_signup_btn, SignupOrLoginActivity.class},
				{R.id.activity_account_settings_login_btn, SignupOrLoginActivity.class},
				{R.id.activity_account_settings_profile_btn, ProfileActivity.class},
				{R.id.activity_account_settings_free_account_upgrade_to_premium_btn, PremiumWebActivity.class},
				{R.id.activity_account_settings_free_account_upgrade_to_business_btn, BusinessWebActivity.class},
				{R.id.activity_account_settings_contact_catchup_btn, ContactsCatchupWebActivity.class},
				{R.id.activity_account_settings_sf_catchup_btn, SalesforceCatchupWebActivity.class},
				{R.id.activity_account_settings_preferences_btn, PreferencesActivity.class},
				{R.id.activity_account_settings_reminders_btn, RemindersActivity.class},
				{R.id.activity_account_settings_time_saved_btn, TimeSavedActivity.class},
				{R.id.activity_account_settings_invite_btn, InviteFriendsWebActivity.class},
				{R.id.activity_account_settings_history_btn, HistoryAndScheduledWebActivity.class},
				{R.id.activity_account_settings_scheduled_btn, HistoryAndScheduledWebActivity.class},
				{R.id.activity_account_settings_faq_btn, EdoWebActivity.class},
				{R.id.activity_account_settings_privacy_btn, EdoWebActivity.class},
				{R.id.activity_account_settings_terms_and_conditions_btn, EdoWebActivity.class},
				{R.id.activity_account_settings_debug_btn, TestToolsActivity.class},
		};
		for (Object[] button : buttons) {
			activity.findViewById((Integer) button[0]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) button[1]).getName(), next.getComponent().getClassName());
			if (button[0].equals(R.id.activity_account_settings_history_btn)) {
				assertEquals(1, next.getIntExtra("type", -1));
			} else if (button[0].equals(R.id.activity_account_settings_privacy_btn)) {
				assertTrue(next.getStringExtra("url").endsWith("/privacy.php"));
			}
			// Buttons are locked for a second after a tap.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}
}
