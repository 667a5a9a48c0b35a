/*
 * Sends a comment to Instagram's comments endpoint for one media object, after making sure the
 * permissions for action 5739 are granted. execute checks those permissions. If some are missing
 * and at least one required permission is listed, it asks PermissionManager to connect the first
 * one and resumes through permissionCallback. Otherwise it sends at once. sendComment reads
 * objectId and message from params and an access token from UserManager, then issues the request
 * asynchronously, and outcomes reach the caller through notifyResult.
 */
package com.sytevia.op;

import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoCommentInstagramObj {
	private EdoOpHelperCallback callBack;
	/**
	 * Expected keys are objectId (any object, put into the URL path) and message (must be a String
	 * for the cast).
	 */
	HashMap<String, Object> params;
	private FragmentActivity activity;

	public EdoCommentInstagramObj(FragmentActivity activity, HashMap<String, Object> params, EdoOpHelperCallback callBack) {
		this.activity = activity;
		this.params = params;
		this.callBack = callBack;
	}

	public void execute() {
		List<String> actionIds = new ArrayList<String>();
		actionIds.add(String.valueOf(5739));
		boolean isSatisfied = Recipe
				.hasPermissionsForActions(actionIds);
		if (isSatisfied) {
			sendComment();
		} else {
			PermissionManager pm = PermissionManager.getInstance();
			List<String> required = Recipe
					.permissionsForActions(actionIds);
			// Only the first listed permission is requested. On success permissionCallback sends
			// the comment, and the permission check is not run again.
			if (required != null && required.size() > 0) {
				pm.connect(required.get(0), activity,
						permissionCallback);
			} else {
				// With no permission to request, the comment is sent anyway.
				sendComment();
			}

		}

	}

	private void sendComment() {
		Object objectId = params.get("objectId");
		String message = (String) params.get("message");
		// The token is read on each send, so a send that follows a successful permission connect
		// reads it again.
		String accessToken = UserManager.getInstance().getAccessToken(36, null);
		EdoLog.v("EdoCommentInstagramObj", "Comment on Instagram, objectId=" + objectId +
				" message=" + message);
		// Any missing input is reported as -1 with no message, and no request is made.
		if (objectId == null || message == null || accessToken == null) {
			EdoLog.w("EdoCommentInstagramObj", "Invalid request");
			notifyResult(-1, null);
			return;
		}
		String url = "https://api.instagram.com/v1/media/" + objectId + "/comments"
				+ "?access_token=" + accessToken;
		// If encoding fails, the URL is sent without the text parameter.
		try {
			url += "&text=" + URLEncoder.encode(message, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		EdoAjaxCallback ajaxCallback = new EdoAjaxCallback() {
			public void handleResponse(String url,
					String responseBody,
					AjaxStatus status) {
				int statusCode = status.getCode();
				EdoLog.i("EdoCommentInstagramObj", "CommentInstagramObject: "
						+ statusCode + " " + status.getMessage());
				// 200 gives 0. 400, 401 and 403 give -1 with the permission-error string, and
				// every other status gives -1 with the network-error string.
				if (statusCode == 200) {
					notifyResult(0, null);
				} else if (statusCode == 403 || statusCode == 400
						|| statusCode == 401) {
					notifyResult(-1, AQUtility.getContext()
							.getString(R.string.error_no_permission));
				} else {
					notifyResult(-1, AQUtility.getContext()
							.getString(R.string.network_error));
				}
			}

			@Override
			public void callback(String url,
					Object object,
					AjaxStatus status) {
				handleResponse(url, (String) object, status);
			}
		};
		((AjaxCallback) ((AjaxCallback) ajaxCallback.url(url)).type(String.class)).uiCallback(true);
		ajaxCallback.async(AQUtility.getContext());
	}

	EdoPermissionCallback permissionCallback = new EdoPermissionCallback() {
		@Override
		public void callback(int resultCode,
				HashMap<String, Object> resultObject) {
			// Codes -4 and -6 from the permission flow reach the caller unchanged, and any other
			// failure becomes -1.
			if (resultCode == 0) {
				sendComment();
			} else if (resultCode != -4 && resultCode != -6) {
				notifyResult(-1, null);
			} else {
				notifyResult(resultCode, null);
			}
		}
	};

	private void notifyResult(int resultCode, String resultObject) {
		if (callBack != null) {
			// The request id is always 0 and no result map is passed.
			callBack.callback(0, resultCode, resultObject, null);
		}
	}
}
