/*
 * Collects an email address and asks the server side, through EdoScheduleActions, to email the
 * user's contacts list to it. The address can be typed, which is checked by
 * EdoUtilities.checkEmail, or picked from ContactFastListActivity, whose result fills the field.
 * Sending goes through an empty check, a validity check and a confirm dialog. A positive answer
 * shows the loading dialog and starts the request, and the request's callback dismisses that
 * dialog and reports the outcome.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.sytevia.customcontrols.EdoEditView;
import com.sytevia.customcontrols.EdoEditViewExt;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoScheduleActions;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class ContactRequestActivity extends BaseActivity implements View.OnClickListener{
    EdoEditView emailEdit;
    /**
     * Created once per activity instance in onCreate. It is shown before each request and
     * dismissed in that request's callback.
     */
    EdoLoadingDialogFragment loadingDialog;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Logged on every onCreate, so a recreated activity logs the screen again.
         EdoReporting.logEvent("S_ContactRequest");
         setContentView(R.layout.activity_contact_request);
         findViewById(R.id.activity_contact_request_send_btn).setOnClickListener(this);
         findViewById(R.id.activity_contact_request_find_email_btn).setOnClickListener(this);
         emailEdit = (EdoEditView) findViewById(R.id.activity_contact_request_email_edit);
         emailEdit.setRegexCallback(new EdoEditViewExt.IsValidCallback() {
             @Override
             public boolean isValid(String input) {
                 return EdoUtilities.checkEmail(input);
             }
         });
         loadingDialog=EdoDialogHelper.loading();
         if (savedInstanceState != null) {
             // A loading dialog restored from saved state belongs to a request whose callback
             // cannot reach this instance, so it is dismissed here.
             EdoLoadingDialogFragment restoredLoading = (EdoLoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("loading");
             if (restoredLoading != null) {
                 restoredLoading.dismiss();
             }
         }
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any OK result carrying data fills the field. The
        // picker is launched without a MODE extra, so it runs in email mode and returns an "email"
        // extra.
        if(resultCode==RESULT_OK){
            if(data!=null){
                emailEdit.setText(data.getStringExtra("email"));
                // Clears any error marker left by earlier invalid input now that a picked address
                // is in place.
                emailEdit.setError(null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int nID = view.getId();

        if (nID == R.id.activity_contact_request_send_btn) {
            // The text is used untrimmed, so surrounding spaces reach checkEmail as typed.
            final String email = emailEdit.getEditableText().toString();
            if (TextUtils.isEmpty(email)) {
                EdoDialogHelper.alert(this, "Please specify an email address to which the contacts have to be emailed.");
                emailEdit.requestFocus();
            } else {
                if (EdoUtilities.checkEmail(email)) {
                    String okStr=getString(android.R.string.ok);
                    String cancelStr=getString(android.R.string.cancel);
                    // The message quotes the system OK and Cancel labels, so its wording matches
                    // the buttons actually shown.
                    EdoDialogHelper.confirm(this, "Confirm", String.format("Your contacts list will be emailed to '%s'. Tap %s to confirm or %s to re-enter another email address.", email, okStr, cancelStr), okStr, cancelStr, new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Shown under the same "loading" tag that onCreate searches for
                                // after recreation.
                                loadingDialog.show(getSupportFragmentManager(), "loading");
                                sendContactsRequest(email);
                            } else {
                                // Cancel clears the field so that a different address can be
                                // entered.
                                emailEdit.setText("");
                            }
                        }
                    });
                } else {
                    EdoDialogHelper.alert(this, "Please enter a valid email address.");
                    emailEdit.requestFocus();
                }

            }



        }else if(nID==R.id.activity_contact_request_find_email_btn){
            Intent intent=new Intent(this,ContactFastListActivity.class);
            // Request code 100 is not compared in onActivityResult.
            startActivityForResult(intent, 100);
        }

    }

    void sendContactsRequest(String email){
        EdoScheduleActions scheduleActions=new EdoScheduleActions();
        scheduleActions.execute(email, new EdoOpHelperCallback() {
            @Override
            public void callback(int requestCode, int resultCode, String resultString, HashMap<String, Object> extraData) {
                // The isAdded check skips dismissing when the dialog is not attached.
                // dismissAllowingStateLoss lets the dismissal go through even if the callback
                // arrives after the activity state was saved.
                if (loadingDialog.isAdded()) {
                    loadingDialog.dismissAllowingStateLoss();
                }
                // Only result code 0 counts as success and closes the screen. Any other code shows
                // the returned text, or a generic failure toast when that text is empty.
                if (resultCode == 0) {
                    EdoDialogHelper.toast(R.string.success);
                    finish();
                } else {
                    if (TextUtils.isEmpty(resultString))
                        EdoDialogHelper.toast(R.string.fail);
                    else {
                        EdoDialogHelper.toast(resultString);
                    }
                }
            }
        });
    }
}
