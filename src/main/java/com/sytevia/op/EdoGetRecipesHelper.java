/*
 * Syncs recipe definitions from the server, at most once every 30 minutes, into RecipeManager.
 * getDataFromServer asks isUpdateDue and posts 0 without a request when nothing is due. Otherwise
 * it sends osType and the stored time of the last successful fetch as staleTime. handleResponse
 * runs syncRecipes on a 200 and updates and persists recipes only when some were added. On success
 * it records the fetch time, both static and in preferences, before posting the result.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public final class EdoGetRecipesHelper {
	public static String TAG = "Recipe";
	private EdoOpHelperCallback callBack;

	public EdoGetRecipesHelper(EdoOpHelperCallback callBack) {

		this.callBack = callBack;
	}

	public static long lastGetDoDefActivity = 0;
	public static final int DO_DEF_INTERVAL = 30 * 60; // 30 minutes
	EdoAjaxCallback requestCallback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String) json, status);
		}

		public void handleResponse(String url, String jsonString,
				AjaxStatus status) {
			// Starts at -1, so any status other than 200 or a network code, and any negative sync
			// count, reports -1.
			int errorCode = -1;
			int code = status.getCode();

			if (code == -101 || code == -102 || code == -103) {
				errorCode = -4;
			} else if (code == 200) {
				RecipeManager recipeManager = RecipeManager.getInstance();
				int addCount = recipeManager.syncRecipes(jsonString, true);
				// Example: an addCount of 0 persists nothing but still counts as success and
				// updates the time. -1 reports -1 and leaves the time as it was.
				if (addCount > 0) {
					recipeManager.updateActiveState();
					recipeManager.persistDodefs();
				}
				if (addCount >= 0)
					errorCode = 0;
			}

			EdoLog.i(TAG, "GetRecipe end");
			if (errorCode == 0) {
				lastGetDoDefActivity = System.currentTimeMillis()/1000;
				EdoUtilities.setPref("lastGetDefActivity-102",
						String.valueOf(lastGetDoDefActivity));
			}

			final int result = errorCode;
			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					callBack.callback(0, result, null, null);
				}
			});

		}
	};

	private boolean isUpdateDue() {
		// With no recipes stored, an update is due whatever the time.
		if (!EdoUtilities.isRecipeExist()) {
			return true;
		}

		if (lastGetDoDefActivity == 0) {
			String dfs = EdoUtilities
					.getPref("lastGetDefActivity-102");
			if (dfs != null) {
				// An unparsable preference becomes 1, not 0, so it is not read again on later
				// calls. Now minus 1 still exceeds the interval, so the update is due. A missing
				// preference leaves 0 and is read again next time.
				long lastTime = 1;
				try {
					lastTime = Long.parseLong(dfs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				lastGetDoDefActivity = lastTime;
			}
		}

		return (System.currentTimeMillis()/1000 - lastGetDoDefActivity) > DO_DEF_INTERVAL;
	}

	public void getDataFromServer() {
		if (!isUpdateDue()) {
			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					callBack.callback(0, 0, null, null);
				}
			});

		} else {
			String baseUrl = EdoEnvironment.getServerUrl();
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("osType", "android");
			String dfs = EdoUtilities
					.getPref("lastGetDefActivity-102");

			// Sends an empty staleTime when there has been no successful fetch.
			paramsMap.put("staleTime", dfs == null ? "" : dfs);

			String url = EdoUtilities.buildUrl(baseUrl,
					"/configuration/getDoDefinitions", paramsMap);

			EdoLog.i(TAG, "start GetRecipe");

			requestCallback.url(url).type(String.class)
					.uiCallback(false);
			requestCallback.async(AQUtility.getContext());
		}
	}
}
