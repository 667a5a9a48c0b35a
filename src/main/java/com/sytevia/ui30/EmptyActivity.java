/*
 * Hosts a single prompt picked by the launching intent's "action" extra and closes once the user
 * answers it: a rating request, a Facebook connect reminder, a one-time premium offer, a
 * congratulations dialog, or a reconnect notice after a token upgrade. A missing or unrecognised
 * action finishes the activity at once. Preferences are updated as each prompt is handled so it is
 * not shown again. The premium offer runs inside MyPremiumFragment, which is kept in
 * premiumFragment so that onActivityResult can hand purchase results to the fragment's purchase
 * helper.
 */
package com.sytevia.ui30;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.SignupOrLoginWithFb;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseHelper;
import com.sytevia.customcontrols.EdoProgressDialog;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.fragment.EdoPremiumCongratulationsFragment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

public class EmptyActivity extends FragmentActivity {
    final static String TAG = EmptyActivity.class.getSimpleName();
    /**
     * Assigned in the token-upgrade branch and in the Facebook signup callback, each time fetched
     * fresh from the application.
     */
    IEdoDataService dataService=null;
    /**
     * Shared by the rating dialog: the positive button logs a "like it" event and opens the store
     * listing for this package, and the negative button opens FeedbackActivity.
     */
    SimpleFragmentDialogCallback dialogCallback=new SimpleFragmentDialogCallback() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which==DialogInterface.BUTTON_POSITIVE)
            {
                HashMap<String, String> params=new HashMap<String, String>();
                params.put("rate", "like it");
                EdoReporting.logEventWithParams("rate",params);
                ActivityUtils.goToMarket(EmptyActivity.this,EmptyActivity.this.getPackageName());
            }
            else if(which==DialogInterface.BUTTON_NEGATIVE)
            {
                Intent intent=new Intent(EmptyActivity.this,FeedbackActivity.class);
                startActivity(intent);
            }
            // Runs for every button, including the third one, so the activity closes whichever
            // answer is given.
            finish();
        }

        @Override
        public void cancel() {
            // Dismissing the dialog without a button also closes the activity, so no empty screen
            // is left behind.
            finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent carries no extras; that case falls through to the
        // final finish().
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null&&bundle.containsKey("action"))
        {
            String fromWhich=bundle.getString("action");
            if("RATING".equals(fromWhich))
            {
                // record the time we show rating
                EdoUtilities.setPref("last_time_rating" + EdoUtilities.getAppVersion(), "" + System.currentTimeMillis());

                // dialogCallback acts on the positive and negative buttons; any other outcome only
                // finishes.
                EdoDialogHelper.confirm3(this, getString(R.string.rate_message_title), getString(R.string.rate_message), getString(R.string.like_it), getString(R.string.hate_it), getString(android.R.string.cancel), dialogCallback);
            }
            else if("FACEBOOK_NOTIFY".equals(fromWhich))
            {
                // The reminder flag is reset before the dialog appears, so it stays cleared even
                // if the user cancels.
                EdoUtilities.setPref("FacebookRemind", "0");
                EdoDialogHelper.confirm(this, R.string.login_reminder, new SimpleFragmentDialogCallback() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==DialogInterface.BUTTON_POSITIVE)
                        {
                            EdoReporting.logEventWithNotes(
                                    "I_FbConnect_1_LoginAttempt", "popup_dialog");
                            // A temporary account signs up through Facebook and is logged in as a
                            // new user, while an existing account only links Facebook; both paths
                            // finish in their own callbacks.
                            if(UserManager.getInstance().isTemporaryAccount())
                            {
                                signupWithFacebook();
                            }
                            else {
                                connectFacebook();
                            }
                        }
                        else {
                            EdoReporting.logEvent("I_FbConnect_1_PopupLoginCancel");
                            finish();
                        }
                    }
                });
            }
            else if ("premium_for_s5".equals(fromWhich)) {
                // The offer is shown only while "showPremiumFree" is not 1; onCreateDialog sets it
                // to 1, so the offer appears at most once.
                if (EdoUtilities.getPrefInt("showPremiumFree") != 1) {
                    // Stored in the field so that onActivityResult can reach its purchaseHelper.
                    premiumFragment = new MyPremiumFragment();
                    premiumFragment.show(getSupportFragmentManager(), "action");
                }
            }
            else if ("p_cong".equals(fromWhich)) {
                // The three congratulations branches differ only in the "type" argument (none
                // here, 2 for b_cong, 1 for f_cong) and in the flag they reset: premiumCongrats
                // for p_cong and b_cong, flashbackCongrats for f_cong.
                EdoPremiumCongratulationsFragment fragment=new EdoPremiumCongratulationsFragment();
                EdoUtilities.setPrefInt("premiumCongrats", 0);
                fragment.show(getSupportFragmentManager(), "congratulations");
            }
            else if ("b_cong".equals(fromWhich)) {
                EdoPremiumCongratulationsFragment fragment=new EdoPremiumCongratulationsFragment();
                Bundle args=new Bundle();
                args.putInt("type", 2);
                fragment.setArguments(args);
                EdoUtilities.setPrefInt("premiumCongrats", 0);
                fragment.show(getSupportFragmentManager(), "congratulations");
            }else if ("f_cong".equals(fromWhich)) {
                EdoPremiumCongratulationsFragment fragment=new EdoPremiumCongratulationsFragment();
                Bundle args=new Bundle();
                args.putInt("type", 1);
                fragment.setArguments(args);
                EdoUtilities.setPrefInt("flashbackCongrats", 0);
                fragment.show(getSupportFragmentManager(), "congratulations");
            } else if ("upgradeToken".equals(fromWhich)) {
                // The token flag is removed first so this notice is not raised again. The stored
                // login type then picks the screen: null or "0" opens the first-time screen, and
                // any other value opens LoginActivity with the same type.
                EdoUtilities.removePref("upgradeToken");
                String loginType = EdoUtilities.getAcctBackupPref("loginType");

                if (loginType == null || "0".equals(loginType)) {
                    Intent intent = new Intent(this, FirstTimeStaticActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("loginType", loginType);
                    startActivity(intent);
                }
                // This generic text covers a null or unrecognised login type; "2", "21" and "17"
                // each select a provider-specific message.
                String accountType = "Please reconnect your account for ExampleApp to resume service.";
                if (loginType != null) {
                    if ("2".equals(loginType)) {
                        accountType = "Please reconnect your Facebook account for ExampleApp to resume service.";
                    } else if ("21".equals(loginType)) {
                        accountType = "Please reconnect your Google account for ExampleApp to resume service.";
                    } else if ("17".equals(loginType)) {
                        accountType = "Please reconnect your Email account for ExampleApp to resume service.";
                    }
                }

                EdoDialogHelper.toast(accountType);
                // Local data is cleared only if the application already has a data service;
                // otherwise this step is skipped.
                dataService = EdoApplication.getDataService();
                if (dataService != null) {
                    dataService.clearLocalData();
                }
            }
            else {
                finish();
            }
        }
        else {
            finish();
        }
    }

    /**
     * Purchase flows started from the premium fragment report back to this activity. A result is
     * offered to the fragment's helper first, and super runs only when the helper does not claim
     * it. The helper is also null when any other action opened the activity, or after the purchase
     * callback has released it.
     */
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        EdoLog.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
        if (premiumFragment != null
                && premiumFragment.purchaseHelper != null
                && premiumFragment.purchaseHelper
                        .onActivityResult(requestCode, resultCode, data)) {
            EdoLog.d(TAG, "onActivityResult handled by purchaseHelper.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Builds the premium offer dialog with three buttons. The go-premium button starts a
     * subscription purchase through EdoPurchaseHelper behind a progress dialog, and its outcome
     * arrives in purchaseCallback.
     */
    public static class MyPremiumFragment extends DialogFragment implements View.OnClickListener {
        /**
         * Created in onCreate and shown only while a purchase is running; cancelling it also
         * disposes the helper through cancelListener.
         */
        EdoProgressDialog progressDialog;
        /**
         * Non-null only from the start of a purchase until the callback or a cancel calls
         * releasePurchaseHelper.
         */
        EdoPurchaseHelper purchaseHelper=null;
        /**
         * The helper is released before the code is examined. Code 0 shows congratulations and
         * reopens SmartTaskActivity with "from_premium". Code -10 shows resultObject in an alert
         * and finishes when it is dismissed. Any other code shows a toast, falling back to a fixed
         * text when resultObject is null, and finishes at once.
         */
        EdoOpHelperCallback purchaseCallback=new EdoOpHelperCallback() {

            @Override
            public void callback(int request, int code, String resultObject,
                    HashMap<String, Object> haHashMap) {
                releasePurchaseHelper();
                // Captured as a final local so the nested listeners can use it after this callback
                // returns.
                final FragmentActivity activity=getActivity();
                progressDialog.dismiss();
                if(code==0)
                {
                    EdoPremiumCongratulationsFragment fragment=new EdoPremiumCongratulationsFragment();
                    fragment.setCallback(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent intent=new Intent(activity,SmartTaskActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("from_premium", true);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    fragment.show(activity.getSupportFragmentManager(), "congratulations");
                    EdoReporting.logPurchaseSuccess("edo_premium_annual_01", "0", "0", null);
                }
                else if(code==-10)
                {
                    EdoDialogHelper.alert(activity,resultObject,null,new SimpleFragmentDialogCallback() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    });
                    EdoReporting.logPurchaseError("edo_premium_annual_01", "0", "0", null, String.valueOf(code));
                }

                else
                {
                    if(resultObject!=null)
                    {
                        EdoDialogHelper.toast(resultObject);
                    }
                    else {
                        EdoDialogHelper.toast("Oops! Purchase failed!");
                    }
                    activity.finish();
                    EdoReporting.logPurchaseError("edo_premium_annual_01", "0", "0", null, String.valueOf(code));

                }
            }
        };

        /**
         * Backing out of the progress dialog hides it and disposes the helper, so onActivityResult
         * no longer routes to it.
         */
        private DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                progressDialog.dismiss();
                releasePurchaseHelper();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getActivity() is needed here, so the progress dialog can only be built once the
            // fragment is attached.
            progressDialog=new EdoProgressDialog(getActivity());
            progressDialog.setOnCancelListener(cancelListener);
            progressDialog.setCancelable(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            // The layout is inflated with no parent because the builder attaches it to the dialog
            // later.
            View view=inflater.inflate(R.layout.fragment_premium_tips, null);

            builder.setView(view);
            view.findViewById(R.id.fragment_premium_tips_go_premium_btn).setOnClickListener(this);
            view.findViewById(R.id.fragment_premium_tips_not_now_btn).setOnClickListener(this);
            view.findViewById(R.id.fragment_premium_tips_go_premium_page_btn).setOnClickListener(this);
            // The offer is marked as shown as soon as the dialog is built, whether or not the user
            // chooses anything.
            EdoUtilities.setPrefInt("showPremiumFree", 1);
            
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back or a touch outside the dialog closes the host activity, because nothing else is
            // on screen.
            getActivity().finish();
        }

        

        @Override
        public void onClick(View view) {
            final FragmentActivity activity = getActivity();
            int id = view.getId();
            if (R.id.fragment_premium_tips_go_premium_btn == id) {
                // A temporary account must sign up or log in first. The positive answer opens
                // SignupOrLoginActivity with type 1 and leaves this dialog in place.
                if(UserManager.getInstance().isTemporaryAccount())
                {
                    EdoDialogHelper
                            .confirm(
                                    activity,
                                    "You must create or log in to an ExampleApp account before purchasing Premium Services.",
                                    new SimpleFragmentDialogCallback() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                Intent intent = new Intent(
                                                        activity,
                                                        SignupOrLoginActivity.class);
                                                intent.putExtra(
                                                        "type",
                                                        1);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    });
                }

                else {
                    // The purchase is tied to the current user name, and the helper is kept in the
                    // field so results can be routed back to it.
                    String userName=UserManager.getInstance().getUserName();
                    purchaseHelper=new EdoPurchaseHelper(getActivity(), userName);
                    progressDialog.show();
                    purchaseHelper.subsPurchase("edo_premium_annually_s5", 1, purchaseCallback);
                }
            }
            else if(R.id.fragment_premium_tips_go_premium_page_btn==id)
            {
                // Both the premium page and "not now" close the host activity.
                activity.startActivity(new Intent(activity,PremiumWebActivity.class));
                activity.finish();
            }
            else if(R.id.fragment_premium_tips_not_now_btn==id)
            {
                activity.finish();
            }
        }
        /**
         * Safe to call more than once: the null check and reset mean a callback that follows a
         * cancel does not dispose twice.
         */
        private void releasePurchaseHelper()
        {
            if(purchaseHelper!=null)
            {
                purchaseHelper.dispose();
                purchaseHelper=null;
            }
        }

    }
    /**
     * Assigned only in the "premium_for_s5" branch and null for every other action.
     */
    MyPremiumFragment premiumFragment;


    /**
     * Signs up through Facebook and handles the result code. A result of 0 passes the token, user
     * name and full values map to the data service as a new login, then finishes. A result of 401
     * resets the user and task managers, clears all preferences, restarts at SmartTaskActivity and
     * shows an authentication-failed toast. A result of -2 gets a toast and any other code gets an
     * alert, and both then finish.
     */
    private void signupWithFacebook() {
        EdoOpHelperCallback callback = new EdoOpHelperCallback() {

            @Override
            public void callback(int request, int result, String resultObject,
                    HashMap<String, Object> values) {
                EdoLog.d(TAG, "SignupOrLoginWithFb result = " + result);
                if (result == 0) {
                    // On result 0 the values map must hold "syteviaToken" and "userName";
                    // toString on a missing entry throws.
                    String syteviaToken = values.get("syteviaToken")
                            .toString();
                    String userName = values.get("userName").toString();
                    dataService = EdoApplication.getDataService();
                    dataService.newUserLogedin(userName, syteviaToken, true,
                            values);
                    finish();
                } else if (result == 401) {
                    UserManager.getInstance().reset();
                    TaskManager.getInstance().reset();
                    EdoUtilities.clearPref();
                    Intent intent = new Intent(EmptyActivity.this,
                            SmartTaskActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    EdoDialogHelper.toast(R.string.authentication_failed);
                }
                else if(result==-2) {
                    EdoDialogHelper.toastForAuth(result);
                    finish();
                }
                else {
                    EdoDialogHelper.alertForAuth(EmptyActivity.this, result);
                    finish();
                }
            }
        };
        SignupOrLoginWithFb signupWithFb = new SignupOrLoginWithFb(this,
                callback);
        signupWithFb.signup();
    }


    private void connectFacebook() {
        // The activity finishes once the connect attempt reports back, whatever the result.
        PermissionManager.getInstance().connect(
                "Facebook", this,
                new EdoPermissionCallback() {
                    @Override
                    public void callback(int result,
                            HashMap<String, Object> extras) {
                        finish();
                    }
                });
    }
}
