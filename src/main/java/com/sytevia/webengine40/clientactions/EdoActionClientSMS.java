/*
 * Opens the SMS composer addressed to "smsTo", or "phoneNumber" when that is absent, with a body
 * from "smsText" or, failing that, the task's title and subtitle; the footer is appended to every
 * body. Returns -13 once the composer is launched, sending message 1203 to the web host when it
 * returns, and -1 when there is no host activity or no app accepts the intent.
 */
package com.sytevia.webengine40.clientactions;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.utils.EdoReporting;

public class EdoActionClientSMS extends EdoBaseAction {
    final String smsFooter = "\n\nSent via SampleApp http://sampleapp.example";

    @Override
    protected int executeInternal() {
        if (webHost.getHost() == null){
            return -1;
        }

        Object obj;

        String phoneNumber = "", smsText = "";
        obj = params.get("smsTo");
        // With neither key set the URI is just "smsto:", and the composer opens with no recipient.
        if(obj == null){
            obj = params.get("phoneNumber");
        }
        if(obj != null) {
            phoneNumber = obj.toString();
        }

        obj = params.get("smsText");
        if(obj == null || obj.toString().length() == 0){
            if(task != null){
                if(!TextUtils.isEmpty(task.title)){
                    smsText = task.title;
                }

                if(!TextUtils.isEmpty(task.subTitle)){
                    // Title "Lunch" and subtitle "Noon" give "Lunch\nNoon"; a subtitle alone gives
                    // "\nNoon".
                    smsText += "\n" + task.subTitle;
                }
            }
            smsText += smsFooter;
        }else{
            smsText = obj.toString() + smsFooter;
        }

        if(!TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(smsText)){

        }

        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO,  Uri.parse("smsto:" + phoneNumber));
            // "sms_body" is the extra messaging apps read to prefill the text.
            sendIntent.putExtra("sms_body", smsText);

            webHost.startActivityForResult(sendIntent, new IAsyncDataCallback() {
                @Override
                public void callback(int errorCode, Object data) {
                    onSmsResult(errorCode, (Intent)data);
                }

                public void onSmsResult(int errorCode, Intent data) {
                    webHost.sendEmptyMessage(1203);
                }
            } );
            return -13;
        }
        catch (Exception e) {
            EdoReporting.logError("EdoClientAction", e.getMessage());
            EdoDialogHelper.toast(R.string.has_no_sms_client);
        }
        return -1;

    }

}
