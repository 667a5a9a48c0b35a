/*
 * Likes or unlikes a Facebook object through the Graph API "likes" edge with an asynchronous
 * AQuery request, returning -13 once it is queued and -1 when the object id or access token is
 * missing. The callback toasts any error and drops the publish permission on result -6.
 */
package com.sytevia.webengine40.clientactions;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.op.EdoFacebookOpResult;
import com.sytevia.utils.EdoLog;

public class EdoActionClientLikeFbObject extends EdoBaseAction {
    @Override
    protected int executeInternal() {
        int ret;

        Object fbObjectId = params.get("fbObjectId");
        String accessToken = UserManager.getInstance().getFbAccessToken();

        Object tmpObj = params.get("fbUnlike");
        // An absent "fbUnlike" means like; a present value is cast to Boolean.
        boolean needsUnlike = (tmpObj != null) ? (Boolean)tmpObj : false;

        if ( fbObjectId != null && accessToken != null ){
            String url = "https://graph.facebook.com/v2.2/" +
                    fbObjectId + "/likes?access_token=" + accessToken;
            EdoAjaxCallback aqCb = new EdoAjaxCallback() {
                @Override
                public void callback(String u, Object j, AjaxStatus status) {
                    handleLikeResult(u, (String) j, status);
                }

                public void handleLikeResult(String uri, String jsonStr, AjaxStatus status) {
                    EdoFacebookOpResult opResult = new EdoFacebookOpResult(uri, jsonStr, status);
                    // no permission to publish
                    if ( opResult.result == -6 ) {
                        UserManager.getInstance().removeFbPermissions("publish_actions");

                    }
                    if ( opResult.errorMessage != null ) {
                        EdoDialogHelper.toast(opResult.errorMessage);
                    }
                }
            };

            // DELETE to unlike, POST to like
            aqCb.method(needsUnlike ? 2 : 1);

            ((AjaxCallback) ((AjaxCallback) aqCb.url(url)).type(String.class)).uiCallback(true);
            // No body is sent; the String type gives the callback raw response text, and
            // uiCallback(true) delivers it on the UI thread for the toast.
            aqCb.async(AQUtility.getContext());


            ret = -13;
        } else {
            // When only the token is missing, the logged id is non-null.
            EdoLog.w("EdoActionClientLikeFbObject", "Invalid request: fbObjectId=" + fbObjectId);

            ret = -1;
        }

        return ret;

    }
}
