/*
 * Downloads per-task completion statistics and saves them through EdoCompletedSumDAL.
 * getDataFromServer requests the stats URL with a background callback. handleResponse maps codes
 * -101, -102 and -103 to -4, a 304 to 0 and any other non-200 code to -1. On a 200 it parses and
 * saves the body, then posts one result to callBack on the main thread. parseCompletedSums returns
 * the number of rows saved, or -1 when the body cannot be handled.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoCompletedSum;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoCompletedSumDAL;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class EdoGetCompletedSumHelper
{
	public static String TAG = "EdoServerData";
	private EdoOpHelperCallback callBack;

	public EdoGetCompletedSumHelper(EdoOpHelperCallback callBack)
	{
		this.callBack = callBack;
	}

	EdoAjaxCallback requestCallback = new EdoAjaxCallback()
	{
		@Override
		public void callback(String url, Object json, AjaxStatus status)
		{
			handleResponse(url, (String) json, status);
		}

		public void handleResponse(String url, String jsonString,
				AjaxStatus status)
		{
			int count = 0;
			int errorCode;
			
			status.getMessage();
			final int code = status.getCode();
			if (code == -101 || code == -102 || code == -103)
			{
				errorCode = -4;
				
			}
			else if (code == 304)
			{
				errorCode = 0;
				
			}
			else if (code != 200)
			{
				errorCode = -1;
			}
			else
			{
				count = parseCompletedSums(jsonString);
				errorCode = 0;
			}
			
			// on success the parsed count is reported
			final int result = errorCode != 0 ? errorCode : count;
			AQUtility.post(new Runnable() {
				@Override
				public void run() 
				{
					callBack.callback(0, result, null, null);
				}
			});
		}
	};

	public void getDataFromServer()
	{
		String baseUrl = EdoEnvironment.getServerUrl();

		String url = baseUrl + "/persistence/getCompletedTaskStats";
		
		requestCallback.url(url)
				.type(String.class).uiCallback(false);
		requestCallback.async(AQUtility.getContext());
	}
	
	
	private int parseCompletedSums(String jsonString)
	{
		ArrayList<EdoCompletedSum> listCompletedSum = new ArrayList<EdoCompletedSum>();
		int count = -1;
		try
		{
			JSONObject j = new JSONObject(jsonString);
			
			// Each top-level key names a task id, and its object holds timeSaved and
			// completedCount. For keys "12", "aggregate" and "x", two rows are kept: doid 12 and
			// doid -1. "x" becomes -2 and is skipped.
			Iterator<String> it = j.keys();
			while (it.hasNext())
			{
				String key = it.next();
				int doid = -1;
				JSONObject jDoSum = j.optJSONObject(key);
				EdoCompletedSum completedSum = new EdoCompletedSum();
				
				try
				{
					doid = Integer.parseInt(key);
				}
				catch (Exception e)
				{
					if ("aggregate".equals(key))
					{
						doid = -1;
					}
					else
					{
						e.printStackTrace();
						doid = -2;
					}
				}

				if (doid != -2)
				{
					completedSum.doid = doid;
					// A value that is not a JSON object makes jDoSum null. The exception that
					// follows is caught by the outer catch, so nothing is saved and -1 is
					// returned.
					completedSum.timeSaved = jDoSum.optInt("timeSaved");
					completedSum.completedCount = jDoSum.optInt("completedCount");
					
					listCompletedSum.add(completedSum);
				}
			}
			
			// All rows are handed to the DAL in one call, and only after every key has been read.
			EdoCompletedSumDAL completedSumDAL = new EdoCompletedSumDAL();
			completedSumDAL.update(listCompletedSum);
			count = listCompletedSum.size();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			count = -1;
		}
		
		
		return count;
	}
	

	public interface EdoGetServerDataCallback
	{
		public void callback(int result);
	}
}
