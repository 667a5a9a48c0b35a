/*
 * Posts a comment on a Facebook object through the Graph API with an asynchronous AQuery request,
 * returning -13 as soon as the request is queued. The outcome reaches the user only through the
 * callback, which toasts any error and drops the publish permission on result -6.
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

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

public class EdoActionClientCommentFbObject extends EdoBaseAction {
    @Override
    protected int executeInternal() {
        int ret;

        Object fbObjectId = params.get("fbObjectId");
        String commentMessage = (String) params.get("fbCommentMessage");

        String accessToken = UserManager.getInstance().getFbAccessToken();

        // The object id, comment text and stored access token are all required; otherwise it logs
        // and returns -1 without a request.
        if ( fbObjectId != null && commentMessage != null && accessToken != null ){
            String url = "https://graph.facebook.com/v2.2/" +
                    fbObjectId + "/comments?access_token=" + accessToken;

            EdoAjaxCallback sendCommentCb = new EdoAjaxCallback() {
                @Override
                public void callback(String u, Object j, AjaxStatus status) {
                    handleCommentResult(u, (String)j, status);
                }

                public void handleCommentResult(String uri, String jsonStr, AjaxStatus status) {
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

            StringEntity commentEntity = null;
            try {
                // The body is form-encoded, so "hi there" is sent as "message=hi+there"; an
                // encoding failure returns -1 before anything is sent.
                commentEntity = new StringEntity("message=" + URLEncoder.encode(commentMessage, "UTF-8"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            Map<String, Object> apiParams = new HashMap<String, Object>();
            // The "%entity" key makes AQuery send this entity as the raw request body rather than
            // as a form field.
            apiParams.put("%entity", commentEntity);

            // POST
            sendCommentCb.method(1);

            ((AjaxCallback) ((AjaxCallback) ((AjaxCallback) sendCommentCb.url(url)).type(String.class)).uiCallback(true))
                    .params(apiParams);
            // The String type hands the callback the raw response text, and uiCallback(true) runs
            // it on the UI thread where the toast is shown.
            sendCommentCb.async(AQUtility.getContext());

            ret = -13;
        } else {
            EdoLog.w("EdoClientAction", "Invalid request");

            ret = -1;
        }
        return ret;

    }

}
