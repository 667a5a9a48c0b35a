/*
 * Opens the device's mail composer with an ACTION_SENDTO mailto intent built from the action
 * parameters, then waits for it to return. Recipients come from emailRecipientEmail, an optional
 * email value and the Email fields of an attendees JSON array. The subject is optional, and the
 * body always ends with a fixed footer. When the composer returns, message 1203 is sent to the web
 * host. If no mail app handles the intent, the user gets a toast and the method returns -1;
 * otherwise it returns -13.
 */
package com.sytevia.webengine40.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class EdoActionClientSendEmail extends EdoBaseAction {

    /**
     * Appended to every body; when emailText is absent, the body is the footer alone.
     */
    final String footer = "\n\nPowered by Sampleapp http://sampleapp.example";

    @Override
    protected int executeInternal() {

        Object o = params.get("emailRecipientEmail");
        String to = o == null ? "" : o.toString();

        // Create the intent
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        o = params.get("emailSubject");
        String subject = o == null ? null : o.toString();

        o = params.get("emailText");
        String body = o == null ? footer : o.toString() + footer;

        o = params.get("email");
        ArrayList<String> emailList = new ArrayList<String>();

        if(o!=null && !TextUtils.isEmpty(o.toString())) {
            emailList.add(o.toString());
        }

        o = params.get("attendees");
        if(o!=null){
            try {
                // A parse failure or a non-array value only skips the attendees, and entries
                // without an Email field are ignored.
                JsonNode obj1 = EdoUtilities.jsonMapper().readTree(o.toString());
                if (obj1.isArray()){
                    Iterator<JsonNode> ite = obj1.iterator();
                    while(ite.hasNext()){
                        JsonNode current = ite.next();
                        JsonNode email = current.get("Email");
                        if(email!=null){
                            emailList.add(email.asText());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        String allMail = to;
        Iterator<String> ite = emailList.iterator();
        while(ite.hasNext()){
            // Each extra address is joined after a space and a semicolon, so with to A and list
            // [B] the result is "A ;B", and with an empty to the result starts with " ;".
            allMail = allMail + " ;" + ite.next();
        }

        emailIntent.setData(Uri.parse("mailto:"+allMail));


        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                Html.fromHtml(body.toString()));

        try {
            webHost.startActivityForResult(emailIntent, new IAsyncDataCallback() {
                @Override
                public void callback(int type, Object data) {
                    handleEmailResult(type, (Intent) data);
                }

                public void handleEmailResult(int resultCode, Intent data) {
                    webHost.sendEmptyMessage(1203);
                }
            });

            return -13;
        } catch (ActivityNotFoundException ex) {
            EdoReporting.logError("EdoClientAction", ex.getMessage());
            EdoDialogHelper.toast("Has no email client!");
        }

        return -1;
    }
}
