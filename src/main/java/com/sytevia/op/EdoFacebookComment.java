package com.sytevia.op;

import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class EdoFacebookComment
{
	private FragmentActivity activity;
	HashMap<String, Object> params;
	private EdoOpHelperCallback callback;

	public EdoFacebookComment(FragmentActivity ctx, HashMap<String, Object> params,
							  EdoOpHelperCallback callBack) {
		activity = ctx;
		this.params = params;
		callback = callBack;
	}

	public void execute() {
		List<String> actionTypes = new ArrayList<String>();
		actionTypes.add(String.valueOf(5715));

		if (Recipe.hasPermissionsForActions(actionTypes)) {
			postComment();
		} else {
			PermissionManager pm = PermissionManager.getInstance();
			List<String> permissions = Recipe.permissionsForActions(actionTypes);
			if (permissions != null && permissions.size() > 0) {
				String permission = permissions.get(0);
				pm.connect(permission, activity, permissionCallback);
			} else {
				postComment();
			}
		}
	}
	
	private void postComment()
	{
		Object objectId = params.get("objectId");
		String message = (String) params.get("message");
		String accessToken = UserManager.getInstance().getFbAccessToken();
		
		EdoLog.v("EdoCommentFbObject", "Comment on FB, fbObjectId=" + objectId + " message="
				+ message);
		if (objectId == null || message == null || accessToken == null) {
			EdoLog.w("EdoCommentFbObject", "Invalid request");
			notifyResult(-1, null);
			return;
		}
		
		String url = "https://graph.facebook.com/v2.2/" + objectId + "/comments?access_token=" + accessToken;
		
		EdoAjaxCallback ajax = new EdoAjaxCallback()
		{
			@Override
			public void callback(String url, Object object, AjaxStatus status) {
				handleResponse(url, (String) object, status);
			}

			public void handleResponse(String url, String object, AjaxStatus status)
			{
				EdoFacebookOpResult result = new EdoFacebookOpResult(url, object, status);
				if (result.result == -6)
				{
					UserManager.getInstance().removeFbPermissions("publish_actions");
				}
				notifyResult(result.result, result.errorMessage);
			}
		};
		StringEntity entity = null;
		try
		{
			entity = new StringEntity("message=" + URLEncoder.encode(message, "UTF-8"), "UTF-8");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		HashMap<String, Object> entityMap = new HashMap<String, Object>();
		entityMap.put("%entity", entity);
		ajax.method(1);
		((AjaxCallback) ((AjaxCallback) ((AjaxCallback) ajax.url(url)).type(String.class)).uiCallback(true)).params(entityMap);
		ajax.async(AQUtility.getContext());
	}
	
	EdoPermissionCallback permissionCallback = new EdoPermissionCallback()
	{
		@Override
		public void callback(int result, HashMap<String, Object> params) {
			if (result == 0)
			{
				postComment();
			}
			else
			{
				notifyResult(-1, null);
			}
		}
		
	};
	
	private void notifyResult(int result, String errorMessage)
	{
		if (callback != null)
		{
			callback.callback(0, result, errorMessage, null);
		}
	}
}
