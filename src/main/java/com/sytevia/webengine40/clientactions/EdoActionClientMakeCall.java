/*
 * Starts a phone call to params "phonenumber", or opens the dialer with no number when it is
 * missing or empty. Either way it returns -13 once the activity is launched and, when that
 * activity returns, sends message 1203 to the web host whatever the result code; any failure to
 * launch ends in -1.
 */
package com.sytevia.webengine40.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.utils.EdoReporting;

public class EdoActionClientMakeCall extends EdoBaseAction {
    @Override
    protected int executeInternal() {
        try {
            Object number = params.get("phonenumber");
            if(number == null || TextUtils.isEmpty(number.toString())){
                // ACTION_DIAL only opens the dialer for the user to enter a number, so no call
                // permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

                webHost.startActivityForResult(intent, new IAsyncDataCallback() {
                    @Override
                    public void callback(int errorCode, Object data) {
                        onCallResult(errorCode, (Intent)data);
                    }

                    public void onCallResult(int errorCode, Intent data) {
                        webHost.sendEmptyMessage(1203);
                    }
                } );
                return -13;
            }else{
                try {
                    // ACTION_CALL places the call at once from a "tel:" URI such as "tel:5551234",
                    // and Android requires the CALL_PHONE permission for it.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + number.toString()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    webHost.startActivityForResult(intent, new IAsyncDataCallback() {
                        @Override
                        public void callback(int errorCode, Object data) {
                            onCallResult(errorCode, (Intent)data);
                        }

                        public void onCallResult(int errorCode, Intent data) {
                            webHost.sendEmptyMessage(1203);
                        }
                    } );
                    return -13;
                }catch(ActivityNotFoundException ex) {
                    // No app can handle the call intent, so the user is told there is no phone
                    // client; both inner catches fall through to -1.
                    EdoReporting.logError("EdoClientAction", ex.getMessage());
                    EdoDialogHelper.toast(R.string.has_no_phone_call_client);
                }catch(Exception ex){
                    EdoReporting.logError("EdoClientAction", ex.getMessage());
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

       return -1;
    }
}
