/*
 * Fetches the Google advertising ID at most once every 30 days and caches it in preferences.
 * execute compares the stored "lastGetAdsId" time, in seconds, with now. It starts advertIdTask
 * only when more than 2592000 seconds have passed; otherwise it only logs and never calls back.
 * The task looks the ID up off the main thread. onPostExecute then stores the ID and the fetch
 * time and calls back with 0, or calls back with -1 when the lookup failed. A failure leaves the
 * timestamp as it was, so the next execute tries again.
 */
package com.sytevia.op;

import android.content.Context;
import android.os.AsyncTask;

import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class EdoGetAdvertisingID
{
	public static String TAG = "EdoServerData";

	private Context context;
	private EdoOpHelperCallback callBack;

	public EdoGetAdvertisingID(Context context,
			EdoOpHelperCallback callBack)
	{
		this.context = context;
		this.callBack = callBack;
	}

	public void execute()
	{
		long lastGetAdsId = EdoUtilities.getPrefLong("lastGetAdsId");
		long diff = System.currentTimeMillis()/1000 - lastGetAdsId;

		// 30 days
		if (diff > 2592000L)
		{
			// An AsyncTask runs only once, so a second due execute on the same object throws
			// IllegalStateException.
			advertIdTask.execute();
		}
		else
		{
			EdoLog.d(TAG, "Skip this update");
		}

	}

	AsyncTask<Void, Void, String> advertIdTask = new AsyncTask<Void, Void, String>()
	{
		@Override
		protected String doInBackground(Void... params)
		{
			// Stays null when any of the caught exceptions occurs, which deliverResult reports as
			// -1.
			String id = null;
			try
			{
				AdvertisingIdClient.Info adInfo =
						AdvertisingIdClient.getAdvertisingIdInfo(context);
				id = adInfo.getId();
			}
			catch (GooglePlayServicesNotAvailableException e)
			{
				e.printStackTrace();
			}
			catch (GooglePlayServicesRepairableException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return id;
		}

		@Override
		protected void onPostExecute(String result)
		{
			deliverResult(result);
		}

		protected void deliverResult(String adId)
		{
			EdoLog.d(TAG, "advertId=" + adId);

			int errorCode = -1;
			if (adId != null && adId.length() > 0)
			{
				errorCode = 0;
				long now = System.currentTimeMillis()/1000;
				EdoUtilities.setPrefLong("lastGetAdsId", now);
				EdoUtilities.setPref("googleAdvertisingID", adId);
			}

			if (callBack != null)
			{
				callBack.callback(0, errorCode, adId, null);
			}
		}
	};
}
