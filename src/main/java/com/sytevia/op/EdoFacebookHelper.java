/*
 * Asks the server to propose tasks from the user's Facebook stream and stores the tasks it
 * returns. getProposedTasks builds a URL with "facebook" as the source stream and the token given
 * to the constructor, then starts requestCallback asynchronously. handleResponse parses the reply
 * and hands the task list to TaskManager. It then posts a single result to resultCallback through
 * AQUtility.post: 0 for a 304, -1 for any other non-200 code, and otherwise the number of tasks
 * stored.
 */
package com.sytevia.op;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

public final class EdoFacebookHelper {
	public static String TAG = "EdoFacebookHelper";
	private EdoOpHelperCallback resultCallback;
	private int requestCode;

	private String accessToken;

	public EdoFacebookHelper(int requestCode, EdoOpHelperCallback callBack,
			String fbAccessToken) {
		super();
		this.resultCallback = callBack;
		this.requestCode = requestCode;
		this.accessToken = fbAccessToken;
	}

	EdoAjaxCallback requestCallback = new EdoAjaxCallback() {
		@Override
		public void callback(String url, Object json, AjaxStatus status) {
			handleResponse(url, (String) json, status);
		}

		public void handleResponse(String url, String jsonString,
				AjaxStatus status) {
			status.getMessage();
			int code = status.getCode();

			// A 304 reports 0 tasks stored and does not read the body.
			if (code == 304) {
				AQUtility.post(new Runnable() {
					@Override
					public void run() {
						resultCallback.callback(requestCode, 0, null, null);
					}
				});
				return;
			} else if (code != 200) {
				AQUtility.post(new Runnable() {
					@Override
					public void run() {
						resultCallback.callback(requestCode, -1, null, null);
					}
				});
				return;
			}

			int tasksStored = 0;
			try {
				// A body of 50 characters or fewer is never parsed, so it reports 0. A parse or
				// storage exception is printed and also leaves the count at 0.
				if (jsonString != null && jsonString.length() > 50) {
					JsonNode jsonNode = EdoUtilities.jsonMapper().readTree(
							jsonString);
					if (jsonNode.has("genericList")) {
						JsonNode jsonDoArray = jsonNode
								.get("genericList");
						tasksStored = TaskManager.getInstance().storeTasks(
								jsonDoArray);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Copied into a final local so the posted Runnable can capture it.
			final int returnCode = tasksStored;
			AQUtility.post(new Runnable() {
				@Override
				public void run() {
					resultCallback.callback(requestCode, returnCode, null,
							null);
				}
			});
		}
	};

	public void getProposedTasks() {
		String baseUrl = EdoEnvironment.getServerUrl();
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("sourceStream", "facebook");
		paramsMap.put("accessToken", accessToken);

		String url = EdoUtilities.buildUrl(baseUrl,
				"/do_proposer/proposeDosForUser", paramsMap);

		// uiCallback(false) makes handleResponse run off the main thread, so every branch there
		// posts its result back with AQUtility.post.
		requestCallback.url(url)
				.type(String.class).uiCallback(false);
		requestCallback.async(AQUtility.getContext());
	}

}
