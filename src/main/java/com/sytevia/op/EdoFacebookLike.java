/*
 * Likes or unlikes a Facebook Graph object for the signed-in user and reports the outcome through
 * an EdoOpHelperCallback. execute checks whether the permissions for action id 5714 are already
 * held. If they are not, it asks PermissionManager to connect the first permission that is needed,
 * and permissionCallback resumes with executeInternal once that succeeds. executeInternal reads
 * "objectId" and "Unlike" from params, takes the token from UserManager and sends the request to
 * the object's likes edge. The reply is turned into an EdoFacebookOpResult, and notifyResult
 * passes its code and message on with request code 0.
 */
package com.sytevia.op;

import android.support.v4.app.FragmentActivity;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EdoFacebookLike
{
    private FragmentActivity activity;
    private EdoOpHelperCallback callBack;
    /**
     * Supplied by the caller and read only when executeInternal runs, so changes made before then
     * take effect.
     */
    HashMap<String, Object> params;

    public EdoFacebookLike(
            FragmentActivity ctx,
            HashMap<String, Object> params,
            EdoOpHelperCallback callBack)
    {
        super();
        this.activity = ctx;
        this.params = params;
        this.callBack = callBack;
    }

    public void execute()
    {
        List<String> actions = new ArrayList<String>();
        actions.add(String.valueOf(5714));

        if (Recipe.hasPermissionsForActions(actions))
        {
            // we have all the permission to execute the do
            executeInternal();
        }
        else
        {
            PermissionManager pm = PermissionManager.getInstance();
            List<String> perms =
                    Recipe.permissionsForActions(actions);
            // Only the first required permission is requested. A null or empty list runs the
            // request straight away.
            if (perms != null && perms.size() > 0)
            {
                pm.connect(perms.get(0), activity, permissionCallback);
            }
            else
            {
                // don't need permission, just run it.
                executeInternal();
            }
        }
    }

    EdoPermissionCallback permissionCallback = new EdoPermissionCallback()
    {
        @Override
        public void callback(
                int result,
                HashMap<String, Object> extras)
        {

            // Any non-zero permission result is reported as -1, with the permission extras passed
            // on so notifyResult can pick up their "errorMessage".
            if (result == 0)
            {
                // got permission, execute it again
                executeInternal();
            }
            else
            {
                notifyResult(-1, null, extras);
            }
        }
    };

    protected void executeInternal()
    {
        Object fbObjectId = params.get("objectId");
        UserManager um = UserManager.getInstance();
        String accessToken = um.getFbAccessToken();
        Boolean unlike = (Boolean)params.get("Unlike");
        // A missing "Unlike" entry means a like.
        if (unlike == null)
        {
            unlike = false;
        }

        EdoLog.v("EdoLikeFbObject", "Post FB Like:" + fbObjectId + " unlike?" + unlike);
        // Without an object id or a token, no request is sent and the caller gets -1 with a null
        // message. The log line prints the token only as "***".
        if (fbObjectId == null || accessToken == null)
        {
            EdoLog.w("EdoLikeFbObject", "Invalid request: fbObjectId="
                    + fbObjectId + " accessToken=" + (accessToken == null ? "null" : "***"));
            notifyResult(-1, null, null);
            return;
        }

        EdoAjaxCallback requestCallback = new EdoAjaxCallback()
        {
            @Override
            public void callback(
                    String url,
                    Object json,
                    AjaxStatus status)
            {
                handleResult(url, (String) json, status);
            }

            public void handleResult(
                    String url,
                    String jsonString,
                    AjaxStatus status)
            {
                EdoFacebookOpResult fbOpResult =
                        new EdoFacebookOpResult(url, jsonString, status);

                // -6 is the code EdoFacebookOpResult sets for an OAuthException, and this branch
                // drops the stored "publish_actions" permission.
                if (fbOpResult.result == -6)
                {
                    // OAuth error: drop the publish permission
                    UserManager.getInstance().removeFbPermissions("publish_actions");
                }

                notifyResult(fbOpResult.result, fbOpResult.errorMessage, null);
            }
        };

        String url =
                "https://graph.facebook.com/v2.2/" + fbObjectId + "/likes"
                        + "?access_token=" + accessToken;
        // An unlike sends method 2 and a like sends method 1, both to the same likes URL.
        requestCallback.method(unlike ? 2 : 1);
        requestCallback.url(url).type(String.class)
                .uiCallback(true);
        requestCallback.async(AQUtility.getContext());
    }

    private void notifyResult(
            final int result,
            final String msg,
            final HashMap<String, Object>extras)
    {
        // Nothing is reported when no callback was given.
        if (callBack != null)
        {

            String errorMsg = "";
            // An "errorMessage" in extras takes priority over msg. Because errorMsg starts as ""
            // and the value is appended, a null stored under that key arrives as the text "null".
            if (extras != null && extras.containsKey("errorMessage"))
            {
                errorMsg += extras.get("errorMessage");
            }
            else
            {
                errorMsg = msg;
            }

            callBack.callback(0, result, errorMsg, extras);
        }
    }
}
