// Stand-in for the Samsung MultiWindow SDK's SMultiWindowActivity: the split-screen zone of an activity; here the screen is not split yet, and an app started for a zone opens as a plain start.
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.content.Intent;

public class SMultiWindowActivity {
	public static final int ZONE_A = 1;
	public static final int ZONE_B = 2;

	public SMultiWindowActivity(Activity activity) {
	}

	/**
	 * 0: the activity is in no zone (full screen).
	 */
	public int getZoneInfo() {
		return 0;
	}

	/**
	 * The intent is left as it is: the started app is not placed in a zone.
	 */
	public static Intent makeMultiWindowIntent(Intent intent, int zone) {
		return intent;
	}
}
