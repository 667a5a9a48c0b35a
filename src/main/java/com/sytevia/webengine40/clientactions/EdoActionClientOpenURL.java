/*
 * Opens params "targetUrl": a link the routing helper handles stops there, otherwise it goes to
 * the system browser when "useBrowser" is "true" or to the in-app web activity. Both handled paths
 * return -13, and message 1203 goes to the web host when the started activity returns.
 */
package com.sytevia.webengine40.clientactions;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.utils.EdoLog;
import com.sytevia.webengine40.EdoRoutingHelper;

public class EdoActionClientOpenURL extends EdoBaseAction {
    @Override
    protected int executeInternal() {
        Intent intent;
        try {
            FragmentActivity activity = webHost.getHost();
            // An empty or missing link returns -1, as does any exception, including a non-String
            // value failing this cast.
            String link = (String) params.get("targetUrl");

            if(!TextUtils.isEmpty(link)){
                if(EdoRoutingHelper.process( activity , link )) {
                    EdoLog.d("EdoClientAction", "Processed by RoutingHelper");
                    return -13;
                }

                Object action = params.get("useBrowser");
                if(action != null && action.toString().equals("true")){
                    // ACTION_VIEW lets Android pick whichever app handles the link's URI scheme.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString()));
                }else{
                    intent = new Intent(activity, EdoWebActivity.class);
                    intent.putExtra("url", link.toString());
                }

                webHost.startActivityForResult(intent, new IAsyncDataCallback() {
                    @Override
                    public void callback(int errorCode, Object data) {
                        onWebResult(errorCode, (Intent)data);
                    }

                    public void onWebResult(int errorCode, Intent data) {
                        webHost.sendEmptyMessage(1203);
                    }
                });

            }else{
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return -13;

    }

}
