/*
 * Refreshes the user's rewards with two separate requests, one for transactions and one for
 * points. getDataFromServer starts both without waiting for either. Only the transactions response
 * reaches callBack. It reports 0 when updateRewards applies the body, -4 for codes -101, -102 and
 * -103, and -1 otherwise. The points response updates UserRewards on a 200 and reports nothing.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserRewards;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public final class EdoGetRewardsHelper {
	public static String TAG = "UserRewards";
	private EdoOpHelperCallback callBack;

	public EdoGetRewardsHelper(
			EdoOpHelperCallback callBack) {
		this.callBack = callBack;
	}

	EdoAjaxCallback transactionsCallback =
			new EdoAjaxCallback() {
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleTransactions(url, (String) json, status);
		}

		public void handleTransactions(String url, String jsonString,
									AjaxStatus status) {
			
			int resultCode = -1;
			int code = status.getCode();

			if (code == 200) {
				// success
				UserRewards urInstance = UserRewards.getInstance();
				// A 200 whose body updateRewards does not apply still reports -1.
				boolean updated = urInstance.updateRewards(jsonString);
				if (updated) {
					resultCode = 0;
				}

			} else if(code == -101 || code == -102 || code == -103) {
				resultCode = -4;
			}
			
			final int outcome = resultCode;
			// The transactions callback runs off the main thread, so the result is posted.
			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					callBack.callback(0, outcome, null, null);
				}
			});
		}
	};
	
	EdoAjaxCallback pointsCallback =
			new EdoAjaxCallback() {
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handlePoints(url, (String) json, status);
		}

		public void handlePoints(String url, String jsonString,
									AjaxStatus status) {
			int code = status.getCode();

			// Handled on the main thread because of uiCallback(true). A non-200 code is ignored
			// without any report.
			if (code == 200) {
				// success
				UserRewards urInstance = UserRewards.getInstance();
				urInstance.updatePoints(jsonString);
			}
		}
	};

	EdoAjaxCallback statusCallback =
			new EdoAjaxCallback() {
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleStatus(url, (String) json, status);
		}

		public void handleStatus(String url, String jsonString,
									AjaxStatus status) {
			status.getCode();
		}
	};

	public void getDataFromServer() {
		// Both requests run concurrently. When callBack fires, the points request may not have
		// finished yet.
		fetchTransactions();
		fetchUserRewards();
	}

	private void fetchTransactions() {
		String baseUrl = EdoEnvironment.getServerUrl();
		HashMap<String, String> paramsMap = new HashMap<String, String>();

		UserRewards urInstance = UserRewards.getInstance();
		long updateTime = urInstance.getUpdateTime();

		// An update time of 0 sends an empty staleTime.
		paramsMap.put("staleTime",
				updateTime == 0 ? "" : String.valueOf(updateTime));

		String url =
				EdoUtilities.buildUrl(
						baseUrl,
						"/rewards/getUserRewardsTransactions", paramsMap);

		transactionsCallback.url(url).type(String.class)
				.uiCallback(false);
		transactionsCallback.async(AQUtility.getContext());
	}

	private void fetchUserRewards() {
		String baseUrl = EdoEnvironment.getServerUrl();

		String url = baseUrl + "/rewards/getUserRewards";

		pointsCallback.url(url).type(String.class)
				.uiCallback(true);
		pointsCallback.async(AQUtility.getContext());
	}
}
