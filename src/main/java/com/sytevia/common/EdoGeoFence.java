package com.sytevia.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.EdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Geofences of the do-it "notify when leaving a location" (250): one proximity alert per
 * location in its settings ("location", and the "location" of each of "_multipleSettings").
 * Crossing a fence starts the data service's local discovery.
 */
public class EdoGeoFence {
	static final String TAG = "EdoGeoFence";
	static final String PREF_FENCE_COUNT = "geoFenceCount";
	static final String ACTION_FENCE = "com.sytevia.common.GEOFENCE";
	static final float DEFAULT_RADIUS = 200f;

	private final EdoOpHelperCallback callback;

	public EdoGeoFence(EdoOpHelperCallback callback) {
		this.callback = callback;
	}

	/**
	 * Drops the fences registered before and, when the do-it is active, registers the fences of
	 * its current settings. The callback gets request 0 and the number of fences, or -1 when
	 * location is not available.
	 */
	public void onDoitsChanged() {
		Context ctx = AQUtility.getContext();
		int result;
		try {
			LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			int old = EdoUtilities.getPrefInt(PREF_FENCE_COUNT);
			for (int i = 0; i < old; i++) {
				lm.removeProximityAlert(fenceIntent(ctx, i));
			}
			int count = 0;
			for (HashMap<String, Object> settings : activeSettings()) {
				EdoLocationManager.EdoLocation place = UserPreference.getDestination(settings);
				if (place == null || TextUtils.isEmpty(place.latitude) || TextUtils.isEmpty(place.longitude)) {
					continue;
				}
				lm.addProximityAlert(Double.parseDouble(place.latitude), Double.parseDouble(place.longitude),
						radius(settings), -1, fenceIntent(ctx, count));
				count++;
			}
			EdoUtilities.setPrefInt(PREF_FENCE_COUNT, count);
			EdoLog.d(TAG, "geofences = " + count);
			result = count;
		} catch (Exception e) {
			EdoLog.e(TAG, "onDoitsChanged", e);
			result = -1;
		}
		if (callback != null) {
			callback.callback(0, result, null, null);
		}
	}

	/**
	 * The settings maps of do-it 250, none when it is not active.
	 */
	private static List<HashMap<String, Object>> activeSettings() {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		int doId = Task.TaskTypeSendNotificationWhenLeaveLocation;
		UserPreference pref = UserManager.getInstance().getPreference(doId);
		RecipeManager.getInstance().updateActiveState(doId);
		if (pref == null || pref.doSettings == null || !RecipeManager.getInstance().isActive(doId)) {
			return list;
		}
		list.add(pref.doSettings);
		Object multiple = pref.doSettings.get("_multipleSettings");
		if (multiple instanceof HashMap) {
			for (Object set : ((HashMap<?, ?>) multiple).values()) {
				if (set instanceof HashMap) {
					list.add((HashMap<String, Object>) set);
				}
			}
		}
		return list;
	}

	private static float radius(HashMap<String, Object> settings) {
		Object radius = ((HashMap<?, ?>) settings.get("location")).get("regionRadius");
		return radius instanceof Number && ((Number) radius).floatValue() > 0
				? ((Number) radius).floatValue() : DEFAULT_RADIUS;
	}

	private static PendingIntent fenceIntent(Context ctx, int index) {
		Intent intent = new Intent(ctx, EdoDataService.class);
		intent.setAction(ACTION_FENCE);
		intent.putExtra(EdoDataService.MSG_TYPE, EdoDataService.MSG_TYPE_DISCOVER);
		return PendingIntent.getService(ctx, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
