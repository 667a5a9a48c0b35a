/*
 * Lets the user edit a message of up to 140 characters and post it, or comment it, on the platform
 * picked by the integer account type in the launching intent. onCreate fills the input from the
 * intent extras; the message comes from SHARE_TEXT, from a rotating template built from a
 * saved-time value, or from SHARE_VAR2. Tapping the title bar's right text, or pressing Done on
 * the keyboard, goes through onClick, which shows loadingDialog and starts one posting job. Each
 * job reports to shareCallback; on status -6 the first time, requestPermissionAndPost connects the
 * account and runs the same job again. Every failure outcome dismisses the shared loadingDialog,
 * and success finishes the activity instead.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sytevia.account.EdoCompletedSum;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.R;
import com.sytevia.op.EdoCommentInstagramObj;
import com.sytevia.op.EdoFacebookComment;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.op.EdoPostOnFacebook;
import com.sytevia.op.EdoPostOnLinkedin;
import com.sytevia.op.EdoPostOnTwitter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

/**
 * The activity is its own text watcher for the input and its own click listener for the title
 * bar's right text.
 */
public class ShareInfoEditActivity extends BaseActivity implements TextWatcher,View.OnClickListener{
    /**
     * Keys for the intent extras; SHARE_ACCOUNT_TYPE and SHARE_TIME_SAVED are read as ints, the
     * rest as strings.
     */
    public static final String SHARE_ACCOUNT_TYPE = "type";
    public static final String SHARE_TIME_SAVED = "var1";
    public static final String SHARE_VAR2 = "var2";
    public static final String SHARE_TEXT = "shareText";
    public static final String COMMENT_OBJECT_ID = "objectId";

    CommonTitle titleBar;
    EditText shareInputEdit;
    TextView tipText;
    /**
     * Stays 0 when the extra is absent; the handled values are 2 (Facebook), 5 (Twitter), 14
     * (LinkedIn) and 36 (Instagram), as the jobs and domains below show.
     */
    int accountType;
    EdoLoadingDialogFragment loadingDialog;
    /**
     * Null unless the intent carries COMMENT_OBJECT_ID; for Facebook, null means a new post and
     * non-null means a comment on that object.
     */
    private String commentObjectId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_info_edit);
        //init view event listener
        titleBar = (CommonTitle)findViewById(R.id.activity_share_info_edit_title);
        // Clicks on the right text reach onClick, which matches them by the id
        // common_title_right_txt.
        titleBar.setRightTextCallback(this);
        shareInputEdit = (EditText)findViewById(R.id.activity_share_info_edit_input_edit);
        tipText = (TextView)findViewById(R.id.activity_share_info_edit_tip);
        shareInputEdit.addTextChangedListener(this);
        shareInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //find the share button , and trigger its click event.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Reuses the title's click path, so the keyboard's Done key gets the same
                    // empty-check and posting as the Post button.
                    titleBar.findViewById(R.id.common_title_right_txt).performClick();
                    return true;
                }
                return false;
            }
        });
        //get stuff from intent extras or default
        Bundle intentExtras = getIntent().getExtras();
        if(intentExtras!=null){
            if(intentExtras.containsKey( SHARE_ACCOUNT_TYPE )){
                accountType = intentExtras.getInt(SHARE_ACCOUNT_TYPE);
            }
            commentObjectId = intentExtras.getString( COMMENT_OBJECT_ID );
            // Extras are read by priority: SHARE_TEXT first, then SHARE_TIME_SAVED, then SHARE_VAR2.
            // With none of them, getString gives null and the input stays empty.
            if(intentExtras.containsKey(SHARE_TEXT)){
                //passed the final result
                String inputText = intentExtras.getString(SHARE_TEXT);
                shareInputEdit.setText(inputText);
            } else if(intentExtras.containsKey(SHARE_TIME_SAVED)){
                //passed the time saved
                int timeSaved = intentExtras.getInt(SHARE_TIME_SAVED);
                // The counter is kept as a string preference; when it is missing or has non-digit
                // characters, the count starts at 0.
                String lastTimes = EdoUtilities.getPref("shared_saving_time");
                int times = 0;
                if(lastTimes!=null && TextUtils.isDigitsOnly(lastTimes)){
                    times = Integer.parseInt(lastTimes);
                }
                // The count picks the template. For example, a stored "4" gives index 4, and 4 % 3
                // = 1 selects the second template of the group.
                shareInputEdit.setText(buildShareText(accountType,timeSaved,times));
                // Stored after use, so the next share rotates to the next template; "4" becomes
                // "5" because times + 1 is added as ints before the string is appended.
                EdoUtilities.setPref("shared_saving_time",times + 1 + "");
            } else{
                //passed var2
                String inputText = intentExtras.getString(SHARE_VAR2);
                shareInputEdit.setText(inputText);
            }
            // Puts the cursor after any prefilled text so typing continues at the end.
            shareInputEdit.setSelection(shareInputEdit.getText().length());
        }else{
            shareInputEdit.setText("");
        }
        // Shows "Post" only when the input ends up non-empty after the prefill.
        titleBar.setRightText(shareInputEdit.getText().length()>0?"Post":"");
        // Created once and reused for every attempt; it is cancelable, so the user can close it
        // while a job is still running.
        loadingDialog = EdoDialogHelper.loading();
        loadingDialog.setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.common_title_right_txt://post event
                // Trimmed, so a message of only spaces is refused with a toast and nothing is
                // posted.
                String inputText = shareInputEdit.getText().toString().trim();
                if(TextUtils.isEmpty(inputText)){
                    EdoDialogHelper.toast("Message should not be empty!");
                }else {
                    // Shown before the job starts; it is dismissed later by shareCallback or by
                    // the permission callback.
                    loadingDialog.show(getSupportFragmentManager(),"loading");
                    //start post using post service for different platforms
                    if(accountType == 2){
                        if(commentObjectId==null){
                            EdoPostOnFacebook job = new EdoPostOnFacebook(shareCallback,inputText);
                            job.execute();
                        }else{
                            //comment the post to the facebook
                            HashMap<String,Object> jobAttr = new HashMap<String, Object>();
                            jobAttr.put("objectId", commentObjectId);
                            jobAttr.put("message",inputText);
                            EdoFacebookComment job = new EdoFacebookComment(this,jobAttr,shareCallback);
                            job.execute();
                        }
                    }else if(accountType == 5){
                        EdoPostOnTwitter job = new EdoPostOnTwitter(shareCallback,inputText);
                        job.execute();
                    }else if(accountType == 14){
                        EdoPostOnLinkedin job = new EdoPostOnLinkedin(shareCallback,inputText);
                        job.execute();
                    }else if(accountType == 36){
                        // Instagram is only ever commented on, using the object id from the
                        // intent.
                        HashMap<String,Object> jobAttr = new HashMap<String, Object>();
                        jobAttr.put("objectId", commentObjectId);
                        jobAttr.put("message",inputText);
                        //comment the post to the Instagram
                        EdoCommentInstagramObj job = new EdoCommentInstagramObj(this,jobAttr,shareCallback);
                        job.execute();
                    }
                }
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps a 140-character limit and shows how many characters remain.
        int charLen = s.length();
        if(charLen<=140){
            tipText.setText(String.valueOf(140 - charLen));
        }else{
            //cut the text beyond the limit
            s.delete(140,s.length());
        }
        // Uses the length from before any cut; that length is still above 0, so "Post" stays
        // visible.
        titleBar.setRightText(charLen>0?"Post":"");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
    /**
     * Gets the outcome of every posting job. Status 0 returns RESULT_OK and closes the activity.
     * Status -6 allows one permission retry. Status -4 falls back to the network error text. Any
     * other status falls back to the generic failure text. A non-empty result string is shown
     * instead of either fallback.
     */
    private EdoOpHelperCallback shareCallback = new EdoOpHelperCallback() {
        @Override
        public void callback(int job, int statusCode, String result, HashMap<String, Object> attributes) {
            EdoLog.i(TAG, "shareInfoCallback result=" + statusCode);

            if (statusCode == 0) {
                loadingDialog.dismiss();
                setResult(Activity.RESULT_OK);
                finish();
            } else if (statusCode == -6) {
                //retry once after asking for permissions
                if (!permissionRequested) {
                    requestPermissionAndPost();
                    // Never reset, so an activity instance asks for permission at most once; a
                    // second -6 shows the error instead of asking again.
                    permissionRequested = true;
                } else {
                    loadingDialog.dismiss();
                    if (TextUtils.isEmpty(result))
                        EdoDialogHelper.toast(R.string.fail);
                    else
                        EdoDialogHelper.toast(result);
                }
            } else if (statusCode == -4) {
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result))
                    EdoDialogHelper.toast(R.string.network_error);
                else
                    EdoDialogHelper.toast(result);
            }else {
                loadingDialog.dismiss();
                if (TextUtils.isEmpty(result))
                    EdoDialogHelper.toast(R.string.fail);
                else
                    EdoDialogHelper.toast(result);
            }
        }
    };

    /**
     * The first three templates have no time value; the last three take the saved-time text
     * through %s, in the same order.
     */
    final String[] facebookTemplates = new String[] {
            "Never miss anything & save time with #ExampleApp! www.app.example/TimeSavedFB",
            "How did I save time? Check out #ExampleApp www.app.example/TimeSavedFB",
            "Time is money! I'm saving it with #ExampleApp www.app.example/TimeSavedFB",
            "I've saved %s. Never miss anything & save time with #ExampleApp! www.app.example/TimeSavedFB",
            "How did I save %s? Check out #ExampleApp www.app.example/TimeSavedFB",
            "Time is money! I saved %s with #ExampleApp www.app.example/TimeSavedFB"
    };

    /**
     * Chooses the template group by account type, with Facebook for any type other than 5 or 14.
     * It then picks index % 3, plus 3 when savedHour is non-zero. For example, type 5, savedHour 3
     * and index 7 give twitterTemplates[4], with %s filled by
     * EdoCompletedSum.timeSavedSummaryString(3).
     */
    final String buildShareText(final int accountType, final int savedHour, final int index){
        String shareTexts[] = facebookTemplates;
        if (accountType == 2){
            shareTexts = facebookTemplates;
        }
        else if (accountType == 5){
            shareTexts = twitterTemplates;
        }
        // This plain if, not else-if, gives the same result, because type 14 never matched the
        // earlier branches.
        if (accountType == 14){
            shareTexts = linkedinTemplates;
        }

        String shareText = "";
        if (savedHour == 0){ //message without saved time
            shareText = shareTexts[index%3];
        }else{ //message with saved time
            shareText = String.format(shareTexts[index%3 + 3], EdoCompletedSum.timeSavedSummaryString(savedHour));
        }

        return shareText;

    }

    final String[] twitterTemplates = new String[] {
            "Never miss anything & save time with @ExampleApp! app.example/Twtsaved",
            "How did I save time? Check out @ExampleApp app.example/Twtsaved",
            "Time is money! I'm saving it with @ExampleApp app.example/Twtsaved",
            "I've saved %s. Never miss anything & save time with @ExampleApp! app.example/Twtsaved",
            "How did I save %s? Check out @ExampleApp app.example/Twtsaved",
            "Time is money! I saved %s with @ExampleApp app.example/Twtsaved"
    };

    final String[] linkedinTemplates = new String[] {
            "Never miss anything & save time with ExampleApp! http://app.example/LInSaved",
            "How did I save time? Check out ExampleApp http://app.example/LInSaved",
            "Time is money! I'm saving it with ExampleApp http://app.example/LInSaved",
            "I've saved %s. Never miss anything & save time with ExampleApp! http://app.example/LInSaved",
            "How did I save %s? Check out ExampleApp http://app.example/LInSaved",
            "Time is money! I saved %s with ExampleApp http://app.example/LInSaved"
    };

    /**
     * Guards shareCallback's -6 branch against asking for permission more than once.
     */
    private boolean permissionRequested = false;
    /**
     * Maps the account type to the domain string PermissionManager connects; for Facebook, the
     * publish_actions permission is added after "|". Other types make no request.
     */
    private void requestPermissionAndPost(){
        //start post using post service for different platforms
        String accountDomain = null;
        if(accountType == 2){
            accountDomain = "Facebook|publish_actions";
        }else if(accountType == 5){
            accountDomain = "Twitter";
        }else if(accountType == 14){
            accountDomain = "LinkedIn";
        }else if(accountType == 36){
            accountDomain = "Instagram";
        }
        if(accountDomain!=null){
            //pop up the permission page
            PermissionManager.getInstance().connect(accountDomain, this, new EdoPermissionCallback() {
                @Override
                public void callback(int result, HashMap<String, Object> attributes) {
                    // Reads the input again and starts the same job as onClick, with
                    // shareCallback. Another -6 now takes the error branch, because
                    // permissionRequested is already true.
                    if(result == 0){
                        String inputText = shareInputEdit.getText().toString().trim();
                        //start the post
                        if(accountType == 2){
                            if(commentObjectId==null){
                                EdoPostOnFacebook job = new EdoPostOnFacebook(shareCallback,inputText);
                                job.execute();
                            }else{
                                //comment the post to the facebook
                                HashMap<String,Object> jobAttr = new HashMap<String, Object>();
                                jobAttr.put("objectId", commentObjectId);
                                jobAttr.put("message",inputText);
                                EdoFacebookComment job = new EdoFacebookComment(ShareInfoEditActivity.this,jobAttr,shareCallback);
                                job.execute();
                            }
                        }else if(accountType == 5){
                            EdoPostOnTwitter job = new EdoPostOnTwitter(shareCallback,inputText);
                            job.execute();
                        }else if(accountType == 14){
                            EdoPostOnLinkedin job = new EdoPostOnLinkedin(shareCallback,inputText);
                            job.execute();
                        }else if(accountType == 36){
                            //comment the post to the instagram
                            HashMap<String,Object> jobAttr = new HashMap<String, Object>();
                            jobAttr.put("objectId", commentObjectId);
                            jobAttr.put("message",inputText);
                            EdoCommentInstagramObj job = new EdoCommentInstagramObj(ShareInfoEditActivity.this,jobAttr,shareCallback);
                            job.execute();
                        }
                    }else if(result != -2){
                        loadingDialog.dismiss();
                        EdoDialogHelper.alert(ShareInfoEditActivity.this, "Failed to get permissions");
                    }else{
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }
}
