package com.sytevia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;

import java.util.List;

/**
 * Refreshes the app's home-screen widgets.
 */
public final class EdoWidgetHelper {
	static final String TAG = "EdoWidgetHelper";

	private EdoWidgetHelper() {
	}

	/**
	 * Asks every widget of this app placed on the home screen to redraw; tasks is the smart list
	 * to show (null: no tasks).
	 */
	public static void update(Context context, List<Task> tasks) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null) {
			return;
		}
		EdoLog.d(TAG, "update, tasks = " + (tasks == null ? 0 : tasks.size()));
		for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
			if (!context.getPackageName().equals(info.provider.getPackageName())) {
				continue;
			}
			int[] ids = manager.getAppWidgetIds(info.provider);
			if (ids.length == 0) {
				continue;
			}
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.setComponent(info.provider);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(intent);
		}
	}
}
