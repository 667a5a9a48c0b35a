/*
 * Posts an alert broadcast for tasks whose type is in EdoTaskB.taskTypeBNotify. notify filters by
 * type and builds a map of custom fields. showNotification encodes the app icon, assigns the next
 * notification id and sends the intent with the fields as a JSON string. Ids come from a static
 * counter kept in preferences, so they keep increasing across process restarts.
 */
package com.sytevia.serviceb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sytevia.utils.EdoUtilities;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class EdoNotificationB {

	static String NOTIFY_TAG = "EdoServiceB-N";

	public static void notify(Context ctx, String mainText, String subText, String taskId, int taskType, int appIcon, int targetApp) {

		boolean bReport = false;
		// Linear scan; a type outside the list produces no broadcast.
		for ( Integer t : EdoTaskB.taskTypeBNotify ) {
			if ( t == taskType ) {
				bReport = true;
				break;
			}
		}

		if ( bReport ) {

			HashMap<String,String> fields = new HashMap<String,String>();

			fields.put("title", mainText);
			fields.put("subTitle", subText);
			fields.put("taskType", String.valueOf(taskType));
			// taskId is left out when it is null or empty.
			if ( taskId != null && taskId.length() > 0 ) {
				fields.put("taskId", taskId);
			}

			fields.put("actions", "[{\"action\":6,\"button\":\"DONE\"}]");
			
			showNotification(ctx, mainText, subText, appIcon, fields);
		}
	}

	/**
	 * A failure while encoding the icon only drops the icon extra; the broadcast is still sent.
	 */
	private static void showNotification(final Context context, String mainText, String subText, int appIcon, HashMap<String,String> fields) {
		Intent intent = new Intent("com.samsung.accessory.intent.action.ALERT_NOTIFICATION_ITEM");
		
		String buffer = null;
		try {
			Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), appIcon);
			// The icon is scaled to 75x75 pixels. PNG is lossless, so the quality argument 50 has
			// no effect, and NO_WRAP keeps the Base64 text on one line.
			iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 75, 75, false);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			iconBitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
			buffer = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);

			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// restore the last used notification id from preferences
		if ( notificationCounter == 0 ) {
			String s = EdoUtilities.getPref("NOTIFICATION_IDENTIFIER");
			if ( s != null ) {
				try {
					notificationCounter = Integer.parseInt(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The counter is saved before sending, so the next call continues from it. Example: a
		// stored "7" makes this notification number 8; with nothing stored, the first id is 1.
		notificationCounter++;
		EdoUtilities.setPref("NOTIFICATION_IDENTIFIER", String.valueOf(notificationCounter));

		intent.putExtra("NOTIFICATION_PACKAGE_NAME", context.getPackageName());
		intent.putExtra("NOTIFICATION_TIME", System.currentTimeMillis());
		intent.putExtra("NOTIFICATION_MAIN_TEXT", mainText);
		intent.putExtra("NOTIFICATION_TEXT_MESSAGE", subText);
		intent.putExtra("NOTIFICATION_ID", notificationCounter);
		intent.putExtra("NOTIFICATION_LAUNCH_TOACC_INTENT", "com.sytevia.gear.consumer");
		intent.putExtra("NOTIFICATION_CUSTOM_FIELD1", EdoUtilities.objToJsonString(fields));
		if(buffer != null)
			intent.putExtra("NOTIFICATION_APP_ICON", buffer);
		
		context.sendBroadcast(intent);
	}
	
	/**
	 * Zero means the value has not yet been loaded from preferences. It is static, so all callers
	 * in the process share it.
	 */
	private static int notificationCounter = 0;
}
