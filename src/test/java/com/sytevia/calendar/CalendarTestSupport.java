package com.sytevia.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import com.sytevia.account.UserManager;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.op.EdoSignupHelper;
import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.stubprovider.EdoCalendarProvider;
import com.sytevia.utils.EdoUtilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Calendar tests' own setup: the calendar provider stand-in, calendars and events of the test's
 * making (written as the device's sync adapter writes them), and a device account signed up on
 * the replacement server and handed to the data service, as the app's first start does.
 */
public final class CalendarTestSupport {

	private CalendarTestSupport() {
	}

	public static void registerProvider() {
		Robolectric.setupContentProvider(EdoCalendarProvider.class, EdoCalendarProvider.AUTHORITY);
	}

	static Uri asSyncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** A calendar of an account; owner equal to the account name makes it one the user owns. */
	public static long calendar(String name, String displayName, String accountName, String accountType, String owner) {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Calendars.NAME, name);
		v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
		v.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
		v.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
		v.put(CalendarContract.Calendars.OWNER_ACCOUNT, owner);
		v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF3366CC);
		return ContentUris.parseId(resolver().insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI), v));
	}

	public static long event(long calendarId, String title, String notes, String location, long startMillis, long endMillis) {
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		v.put(CalendarContract.Events.TITLE, title);
		v.put(CalendarContract.Events.DESCRIPTION, notes);
		v.put(CalendarContract.Events.EVENT_LOCATION, location);
		v.put(CalendarContract.Events.DTSTART, startMillis);
		v.put(CalendarContract.Events.DTEND, endMillis);
		v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		return ContentUris.parseId(resolver().insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI), v));
	}

	/** A time on a whole minute, as calendar apps set them, this many minutes from now. */
	public static long minutesFromNow(int minutes) {
		long now = System.currentTimeMillis();
		return now - now % 60000 + minutes * 60000L;
	}

	public static void deleteEvent(long eventId) {
		resolver().delete(asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)), null, null);
	}

	/** Signs a device account up on the server and hands it to the data service; returns the user name. */
	public static String login() {
		return login(null);
	}

	/**
	 * The same, with the user's profile (email, firstName, lastName) given at sign-up; the app then
	 * loads, as after a first sign-up, and the test waits until the profile reached the user.
	 */
	public static String login(final HashMap<String, Object> profile) {
		String deviceId = EdoUtilities.getDeviceId();
		Object[] signUp = EdoTestHelper.logIn("the sign-up", profile != null, c -> new EdoSignupHelper(EdoUserAuthHelper.ACCT_TYPE_DEVICEID)
				.signUp(deviceId, EdoUtilities.Md5(deviceId), profile, c, true));
		if (profile != null) {
			EdoTestHelper.waitFor("the profile", () -> profile.get("email").equals(UserManager.getInstance().getUserInfo(4)));
		}
		return ((HashMap<?, ?>) signUp[2]).get("userName").toString();
	}
}
