/*
 * Receives GCM callbacks: registration results are only logged, while each push that arrives while
 * the user is logged in is forwarded to EdoDataService. Forwarding copies the payload extras into
 * an intent tagged MSG_TYPE_GCM, with defaults filled in for missing values. A reporting event is
 * logged when the push names one.
 */
package com.sytevia.gear;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sytevia.services.EdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.HashMap;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onError(Context ctx, String err) {
		EdoLog.e(GCMBaseIntentService.class.getSimpleName(),
				"Unable to register GCM:" + err);

	}

	@Override
	protected void onMessage(Context ctx, Intent i) {
		// Pushes received while logged out are dropped, not queued.
		if (!EdoUtilities.isLogined()) {
			EdoLog.i(GCMBaseIntentService.class.getSimpleName(),
					"Push Content skipped because of logout.");
			return;
		}
		Bundle extras = i.getExtras();
		// A push without extras does nothing.
		if (extras != null) {
			final String message = extras.getString("message");
			String notifTitle = extras.getString("notifTitle");
			if (notifTitle == null) {
				notifTitle = "TaskPal";
			}
			final String id = extras.getString("id");
			String taskType = extras.getString("taskType");
			String username = extras.getString("username");
			final String dUrl = extras.getString("dUrl");

			final Intent intent = new Intent(ctx, EdoDataService.class);
			intent.putExtra("MESSAGE_TYPE",
					"MSG_TYPE_GCM");
			intent.putExtra("message", message);
			intent.putExtra("title", notifTitle);
			intent.putExtra("taskId", id);
			// Kept as a string; a missing type becomes "0", and missing username and dUrl become
			// empty strings.
			intent.putExtra(
					"taskType",
					taskType == null ? "0" : taskType);
			intent.putExtra("username", username == null ? ""
					: username);
			intent.putExtra("dUrl", dUrl == null ? ""
					: dUrl);

			// The data service takes over from here; this handler does not build the notification
			// itself.
			ctx.startService(intent);

			// Reported after forwarding, and only when the push carries eventName.
			final String gcmEvent = extras.getString("eventName");
			if (gcmEvent != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("event", gcmEvent);
				EdoReporting.logEventWithParams(
						"pushNotification",
						params);
			}

		}

	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		EdoLog.i(GCMBaseIntentService.class.getSimpleName(),
				"Registerd GCM:" + regId);

	}

	@Override
	protected void onUnregistered(Context ctx, String regId) {

	}

	@Override
	protected String[] getSenderIds(Context ctx) {
		// Must match the sender id used by registerGcm in EdoApplication.
		String[] ids = { "YOUR_GCM_SENDER_ID" };
		return ids;
	}

}
