/*
 * Lets the user view and edit a birthday greeting task and then schedule it, cancel it or mark it
 * done, either as a post on the receiver's Facebook wall (action 55) or as an email (action 56).
 * onCreate shows a loading dialog and asks the application for the data service. When the service
 * arrives through callback, the task is looked up and bindTask copies its payload into the fields
 * and views, keeping a snapshot of each original value. applyEdits compares the edited values with
 * that snapshot, sets the dirty flag and writes the changes back into the payload. saveAndExit
 * stores the task, and schedulePost or cancelSchedule send it through EdoDoHelper, whose host
 * messages close the loading dialog and report the outcome.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.aws.AWSS3Helper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoHorizontalScrollView;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.fragment.EdoDateTimePickerFragment;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.ImageThumbnail;
import com.sytevia.utils.QuickActionsHelper;
import com.sytevia.webengine40.EdoDoHelper;
import com.sytevia.webengine40.EdoWebHost;
import com.facebook.widget.FacebookDialog;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener for every button and gift tile, its own gesture listener
 * for the swipe back, and its own data-service callback.
 */
public class FacebookBirthdayActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener, IEdoDataCallback {

    /**
     * Stays null until callback finds the task, so handlers that run before that point either
     * check for null or need the task to be bound.
     */
    Task task;
    String taskId;
    IEdoDataService dataService;
    CommonTaskDetailTitle titleBar;
    AQuery aq ;
    TextView whenText, toText, toNameText,titleText;
    View wallButton;
    View emailButton;
    View selectedIndicator;
    View toContainer;
    ImageView portraitImage;
    EditText messageEdit;
    ViewGroup giftContainer;
    EdoHorizontalScrollView giftScrollView;
    String message;
    /**
     * The original* fields hold the values bindTask read from the payload, and applyEdits compares
     * the current values against them to decide whether anything changed.
     */
    String originalMessage;
    String email;
    String originalEmail;
    String receiverName;
    Uri imageUri;
    String originalAttributionImageUrl;
    ArrayList<String> giftImages;
    /**
     * Held in seconds since the epoch, as in the payload; every use with Date or the clock
     * multiplies it by 1000.
     */
    long scheduledDate;
    long originalScheduledDate;
    ObjectAnimator indicatorAnimator;
    /**
     * Set by the wall and email toggles as well as by applyEdits, and never cleared, so once it is
     * set, a later save always writes the payload.
     */
    boolean dirty;
    /**
     * bindTask sets this from the task, or forces 55 or 56 from whether a receiver id is present,
     * so in practice it is 55 or 56.
     */
    int originalAction;
    int originalImageIndex;
    // 55: post on the Facebook wall, 56: send an email
    int action;
    /**
     * The custom image as it is stored in the payload, or an empty string; savedCustomImage starts
     * equal to it and takes the file name of each new upload.
     */
    String customAttributionImage;
    String savedCustomImage;
    /**
     * Index into giftImages of the tile marked as chosen; applyEdits stores both this index and
     * the URL at this index.
     */
    int selectedImageIndex;
    boolean backToSmartList;
    Button scheduleButton;
    GestureDetector gestureDetector;
    /**
     * Set when the user returns from a call, SMS, email or the TWEER request, and read on the next
     * window focus to ask whether the card should be completed.
     */
    boolean showRemoveDialog;
    AWSS3Helper s3Helper;
    public String TAG = "FacebookBirthdayActivity";
    /**
     * The request codes run in steps of one from 100, giving 100 to 108; the DO_* codes tag the
     * external send or call screens so their results reach the early-return branch in
     * onActivityResult.
     */
    public final int ACTION_ID_SMS = 100;
    public final int ACTION_ID_CALL = ACTION_ID_SMS + 1;
    public final int ACTION_ID_EMAIL = ACTION_ID_CALL + 1;
    public final int ACTION_ID_EMAIL_TO = ACTION_ID_EMAIL + 1;
    public final int ACTION_ID_DO_EMAIL = ACTION_ID_EMAIL_TO + 1;
    public final int ACTION_ID_DO_SMS = ACTION_ID_DO_EMAIL + 1;
    public final int ACTION_ID_DO_CALL = ACTION_ID_DO_SMS + 1;
    public final int ACTION_ID_TWEER = ACTION_ID_DO_CALL + 1;
    /**
     * Comes out as 108, the literal request code the upload tile uses to start PickImageActivity.
     */
    public final int ACTION_ID_PICK_IMG = ACTION_ID_TWEER + 1;
    EdoLoadingDialogFragment loadingDialog;
    /**
     * Set when the user cancels the loading dialog; the scheduling and unscheduling hosts drop
     * their messages while it is true, and showLoading and cancelSchedule reset it before each
     * request.
     */
    private boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(EdoUtilities.isLogined() && EdoApplication.STARTED == true){
            EdoReporting.logEvent("S_FacebookBirthday");
            setContentView(R.layout.activity_facebook_birthday);

            Bundle data = getIntent().getExtras();
            if (data == null) {
                finish();
                return;
            }else{
                taskId = data.getString("TASK_ID");
                backToSmartList = data.getBoolean("backToSmartList");
            }

            // Copied into an ArrayList because bindTask and uploadImage insert entries, which the
            // fixed-size list from Arrays.asList would not allow.
            giftImages = new ArrayList<String>(Arrays.asList(EdoConfig.GIFT_IMAGES_REMOTE));
            aq = new AQuery(this);

            titleText = (TextView)findViewById(R.id.activity_facebook_birthday_title_txt);
            portraitImage = (ImageView)findViewById(R.id.activity_facebook_birthday_portrait_img);

            wallButton = findViewById(R.id.activity_facebook_birthday_wall_btn);
            emailButton = findViewById(R.id.activity_facebook_birthday_email_btn);
            toContainer = findViewById(R.id.activity_facebook_birthday_to_btn);

            selectedIndicator = findViewById(R.id.activity_facebook_birthday_selected_indicator);
            whenText = (TextView)findViewById(R.id.activity_facebook_birthday_when_txt);
            toNameText = (TextView)findViewById(R.id.activity_facebook_birthday_to_name_txt);
            toText = (TextView)findViewById(R.id.activity_facebook_birthday_to_txt);
            messageEdit = (EditText)findViewById(R.id.activity_facebook_birthday_message_edit);

            giftContainer = (ViewGroup)findViewById(R.id.activity_facebook_birthday_gift_images_container);
            scheduleButton = (Button)findViewById(R.id.activity_facebook_birthday_schedule_post_btn);
            scheduleButton.setOnClickListener(this);
            giftScrollView = (EdoHorizontalScrollView)findViewById(R.id.activity_facebook_birthday_gift_images_scrollview);

            findViewById(R.id.fb_icon_sms_btn).setOnClickListener(this);
            findViewById(R.id.fb_icon_phone_btn).setOnClickListener(this);
            findViewById(R.id.fb_icon_email_btn).setOnClickListener(this);

            titleBar = (CommonTaskDetailTitle)findViewById(R.id.activity_facebook_birthday_commontitle);
            // Cancelling this dialog only raises the cancelled flag; any request already in flight
            // keeps running, and its messages are ignored.
            loadingDialog = EdoDialogHelper.loading(null, new SimpleFragmentDialogCallback(){
                @Override
                public void cancel() {
                    cancelled = true ;
                }
            });
            loadingDialog.show(getSupportFragmentManager(),"loading");
            loadingDialog.setCancelable(true);

            // Passes the activity, which is an IEdoDataCallback, so the service should come back
            // through callback, where the task is bound and the loading dialog closes.
            EdoApplication.getDataService(this) ;

            gestureDetector = new GestureDetector(this,this);
            // In dialog mode the title bar and the wall/email switcher are hidden, leaving only
            // the message and the gift images.
            if (data.getBoolean("dialog")){
                ActivityUtils.makeDialog(this,this);
                titleBar.setVisibility(View.GONE);
                findViewById(R.id.activity_facebook_wall_email_container).setVisibility(View.GONE);
            }
        }else{
            EdoAppHelper.reLogin(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EdoApplication.setTaskIdOnView(taskId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void callback(int result, Object data) {
        if(destroyed)
            return ;

        dataService = (IEdoDataService)data ;
        task = dataService.getTaskById(taskId);
        if (task != null)
            bindTask();
        else {
            EdoDialogHelper.toast("Task not found!");
            finishToList();
        }

        loadingDialog.dismiss();
    }

    /**
     * Only writes the error or the success of a Facebook dialog call to the log.
     */
    private FacebookDialog.Callback fbCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Log.d(TAG, String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            Log.d(TAG, "Success!");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_ID_DO_CALL || requestCode == ACTION_ID_DO_SMS || requestCode == ACTION_ID_DO_EMAIL || requestCode == 31){
            if(task != null && task.state != Task.TaskScheduledState){
                showRemoveDialog = true;
            }

            return;
        }else {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case ACTION_ID_SMS:
                        // The chosen contact's phone number is passed on with the current message,
                        // and the DO_SMS code makes the result return through the branch above.
                        if(data != null)
                            ActivityUtils.sendSMS(this, data.getStringExtra("phone"), messageEdit.getText().toString(), ACTION_ID_DO_SMS);
                        break;
                    case ACTION_ID_CALL:
                        if(data != null)
                            ActivityUtils.call(this, data.getStringExtra("phone"), ACTION_ID_DO_CALL);
                        break;
                    case ACTION_ID_EMAIL:
                        if(data != null) {
                            // HTML body that greets receiverName and adds the message text, the
                            // same one the email icon builds in onClick.
                            String body = String.format("Hi %s,<br/>%s<br/>Sent via <a href='http://helpmate.example/frm_emails'>Helpmate</a>", receiverName, messageEdit.getText().toString());
                            ActivityUtils.sendEmail(FacebookBirthdayActivity.this, data.getStringExtra("email"), null, null, "Happy Birthday", body, ACTION_ID_DO_EMAIL, true) ;
                        }
                        break;
                    case ACTION_ID_EMAIL_TO:
                        if(data != null) {
                            // Clears the field error that applyEdits sets when an email send has
                            // no address.
                            email = data.getStringExtra("email");
                            toText.setText(email);
                            toText.setError(null);
                        }
                        break;
                    case ACTION_ID_TWEER:
                        showRemoveDialog = true;
                        break;
                    case ACTION_ID_PICK_IMG:
                        // The picked image URI is kept in imageUri, because refreshGiftImages
                        // later decodes the tile thumbnail from its local path.
                        this.imageUri = data.getParcelableExtra("image_path");
                        uploadImage(imageUri);
                        break;
                }
            }
        }
    }

    /**
     * Stays -1 until the first upload succeeds, and after that names the one gift slot that every
     * later upload replaces.
     */
    int uploadIndex = -1;
    /**
     * Shows the loading dialog and uploads the picked image under a generated name. On success the
     * callback places the returned file name into giftImages, rebuilds the tiles and copies the
     * local file into the image cache under that name. On failure it shows the returned text or a
     * generic message.
     */
    private void uploadImage(Uri imageUri) {
        this.loadingDialog.show(getSupportFragmentManager(),"loading");
        // Created once and reused, so its callback works on the current uploadIndex and giftImages
        // values when each upload finishes.
        if(s3Helper == null){
            s3Helper = new AWSS3Helper(this.getApplicationContext(), new IEdoDataCallback() {
                @Override
                public void callback(int result, Object data) {
                    loadingDialog.dismiss();

                    if(result == 0){
                        String fileName = data.toString();
                        // The first upload always goes to slot 1, right after the upload tile at
                        // 0. If slot 1 holds a stock image matched by its fixed URL prefix, the
                        // upload is inserted in front of it; otherwise slot 1 holds an earlier
                        // custom image, which is replaced. Only this first upload selects the new
                        // slot.
                        if (uploadIndex == -1) {
                            uploadIndex = 1;
                            if (giftImages.get(uploadIndex).startsWith("http://www.giftimages.example/images/birthday/"))
                                giftImages.add(uploadIndex, fileName);
                            else
                                giftImages.set(uploadIndex, fileName);
                            selectedImageIndex = uploadIndex;
                        }else {
                            // Later uploads overwrite the same slot and leave the current
                            // selection unchanged.
                            giftImages.set(uploadIndex, data.toString());
                        }
                        savedCustomImage = fileName;
                        refreshGiftImages(true);
                        // Caches the local file under the uploaded file name, so tiles that load
                        // that name through AQuery can find the image without downloading it
                        // again.
                        EdoIOUtilities.copyFile(new File(URI.create(imageUri.toString())), AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), fileName)) ;
                    }else{
                        EdoDialogHelper.toast(data != null ? data.toString() : "Upload image failed");
                    }
                }
            }) ;
        }
        // The remote name joins the current time in milliseconds and the task id, as in
        // "<millis>-<taskId>.jpg", which keeps repeated uploads for one task apart.
        s3Helper.start(imageUri, String.format("%s-%s.jpg", System.currentTimeMillis(), taskId));

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.common_task_detail_back_btn) {
            saveAndExit();
        }else if (id == R.id.common_task_detail_btn1) {
            HashMap<String, String> textToShare = task.getShareContent(null);
            QuickActionsHelper.share(this, textToShare, null);
        }else if (id == R.id.common_task_detail_btn2) {
           Intent data = new Intent(this, RecipeDetailActivity.class);
            data.putExtra("TASK_ID", taskId);
            data.putExtra("TASK_TYPE",task.taskType);
            startActivity(data);

        }else if (id == R.id.common_task_detail_btn3) {
            EdoDialogHelper.confirm(this, "Move this card to the History view?", new SimpleFragmentDialogCallback() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                        dataService.taskComplete(task);
                        EdoDialogHelper.toast(R.string.done);
                        finishToList();
                    }
                }
            });
        }else if (id == R.id.common_task_detail_btn4) {
            // The button stays disabled while the confirm dialog is open, which blocks a second
            // delete; each outcome, including cancel, enables it again.
            view.setEnabled(false);
            EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task, new SimpleFragmentDialogCallback(){
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                        if (dataService.taskReject(task, true)){
                            EdoDialogHelper.toast(R.string.done);
                            finishToList();
                        }else{
                            EdoDialogHelper.alert(FacebookBirthdayActivity.this, getString(R.string.fail), null, new SimpleFragmentDialogCallback() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishToList();
                                }
                            });
                        }
                        view.setEnabled(true);
                    }else{
                        view.setEnabled(true);
                    }
                }

                @Override
                public void cancel() {
                    view.setEnabled(true);
                }

            });

        }else if (id == R.id.activity_facebook_birthday_wall_btn) {
            // Returns unless email is the current action, so pressing the button that is already
            // selected does nothing.
            if (action != 56)
                return;
            action = 55;
            wallButton.setSelected(true);
            emailButton.setSelected(false);
            refreshGiftImages(false);
            // indicatorAnimator runs from the wall button's centre to the email button's centre,
            // so reverse moves the indicator back under the wall button.
            indicatorAnimator.reverse();
            // The "to" row's height is read the first time either toggle is pressed, and the 300
            // ms height animator that runs from 0 to that height is built then.
            if(savedToBtnHeight == 0){
                savedToBtnHeight = toContainer.getLayoutParams().height;
                this.toAnimator = ValueAnimator.ofInt(0, savedToBtnHeight).setDuration(300);
                toAnimator.addUpdateListener(heightListener);
            }
            toContainer.setVisibility(View.VISIBLE);
            // Reversing the height animator shrinks the "to" row back to 0, which hides the email
            // recipient while posting to the wall.
            toAnimator.reverse();
            // Refreshes the button label, because its text depends on the action as well as on the
            // time.
            updateScheduleText(System.currentTimeMillis(), scheduledDate * 1000);
            dirty = true;
        }else if (id == R.id.activity_facebook_birthday_email_btn) {
            if (action != 55)
                return;
            action = 56;
            wallButton.setSelected(false);
            emailButton.setSelected(true);
            refreshGiftImages(false);
            // Moves the indicator from under the wall button to under the email button.
            indicatorAnimator.start();
            if(savedToBtnHeight == 0){
                savedToBtnHeight = toContainer.getLayoutParams().height;
                this.toAnimator = ValueAnimator.ofInt(0, savedToBtnHeight).setDuration(300);
                toAnimator.addUpdateListener(heightListener);
            }
            toContainer.setVisibility(View.VISIBLE);
            // Grows the "to" row from 0 to its saved height to show the recipient field.
            toAnimator.start();
            updateScheduleText(System.currentTimeMillis(), scheduledDate * 1000);
            dirty = true;
        }else if(id == R.id.activity_facebook_birthday_when_btn){
            pickDateTime();
        }else if(id == R.id.activity_facebook_birthday_to_btn){
            Intent data = new Intent(this, ContactFastListActivity.class) ;
            data.putExtra("mode", 1) ;
            // Its result comes back as ACTION_ID_EMAIL_TO, which stores the chosen address in
            // email.
            startActivityForResult(data, ACTION_ID_EMAIL_TO);
        }else if(id == R.id.activity_facebook_birthday_schedule_post_btn){
            if(task == null)
                return;
            // For a scheduled task the button reads "Cancel", so pressing it asks for confirmation
            // and then unschedules; in any other state it validates the edits and schedules.
            if(task.state == Task.TaskScheduledState) {
                EdoDialogHelper.confirm(this, getString(R.string.are_you_sure_to_cancel_this_task), null, getString(R.string.yes_cancel_it), getString(R.string.no_keep_it),
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    cancelSchedule();
                                }
                            }
                        });
            }else{
                schedulePost();
            }
        }else if(id == R.id.fb_icon_sms_btn){
            String msg = messageEdit.getText().toString().trim();
            // A blank message is replaced by a fixed greeting; otherwise a fixed sign-off is added
            // after the trimmed text.
            ActivityUtils.sendSMS(this, TextUtils.isEmpty(msg) ? "Happy birthday!\nSent via Helpmate.example" : msg + "\nSent via Helpmate.example", ACTION_ID_DO_SMS);
        }else if(id == R.id.fb_icon_phone_btn){
            ActivityUtils.dial(this, ACTION_ID_DO_CALL);
        }else if(id == R.id.fb_icon_email_btn){
            String body = String.format("Hi %s,<br/>%s<br/>Sent via <a href='http://helpmate.example/frm_emails'>Helpmate</a>", receiverName, messageEdit.getText().toString());
            ActivityUtils.sendEmail(FacebookBirthdayActivity.this, null, null, null, "Happy Birthday", body, ACTION_ID_DO_EMAIL, true);
        }else if(id == R.id.common_task_detail_tip_btn){
            // Opens whatever screen ActivityUtils returns for this task with CLEAR_TOP and closes
            // this one; when it returns null, nothing happens.
            if (task != null) {
                Intent intent = ActivityUtils.getIntent(this, task);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }else{
            if(view.getTag() != null){
                // refreshGiftImages tags each stock or uploaded image tile with its index and the
                // upload tile with -1, so a tag of 0 or more selects that image and -1 opens the
                // picker.
                int index = (Integer) view.getTag();
                if(index > -1){
                    selectedImageIndex = index;
                    refreshGiftImages(false);
                }else {
                    Intent data = new Intent(this, PickImageActivity.class);
                    startActivityForResult(data, 108);
                }
            }

        }
    }

    /**
     * Fills every view from the task and keeps snapshots for change detection. It chooses the
     * action, schedule, message, recipient and gift selection, builds the tile list, and then
     * enables or locks the controls by task state. It adds entries to giftImages, so it expects
     * the list fresh from onCreate and is meant to run once per task.
     */
    void bindTask() {
        String titleString = task.title ;
        // Used only when the first character is Arabic; any other title is set as it is.
        if (!TextUtils.isEmpty(titleString) && EdoUtilities.isArabic(titleString.charAt(0))) {
            // wrap the leading right-to-left part in bidi override marks
            int length = titleString.length() ;
            int i = 0 ;
            StringBuilder builder = new StringBuilder() ;
            builder.append("\u202D\u202E") ;
            // The run counts Arabic characters and spaces, so for two Arabic words followed by a
            // Latin word, i stops at the first Latin letter and the space in front of it belongs
            // to the wrapped run.
            while(i < length){
                char c = titleString.charAt(i) ;
                if (EdoUtilities.isArabic(c) || ' ' == c){
                    i ++ ;
                }else{
                    break ;
                }
            }
            builder.append(titleString.substring(0,i)).append("\u202C").append(titleString.substring(i,length)).append("\u202C") ;
            titleText.setText(builder.toString()) ;
        } else
            titleText.setText(titleString) ;

        titleBar.setOnClickListener(this);
        titleBar.processTopbar(task);
        // The stored action wins when it is set; with a receiver id and action 0 it defaults to
        // 55, and without a receiver id it is forced to 56.
        originalAction = action = task.taskAction ;
        String toId = (String)task.payload.get("receiverId");
        if(!TextUtils.isEmpty(toId)){
            // Requests the receiver's profile picture at 252 by 252 pixels, with memory and file
            // caching and emptyprofilepic as the fallback.
            String url = String.format("https://graph.facebook.com/v2.2/%s/picture?width=%d&height=%d", toId, 252, 252);
            aq.id(portraitImage).image(url, true, true, 0, R.drawable.emptyprofilepic);

            if(originalAction == 0){
                action = 55;
                originalAction = 55;
            }
        }else{
            action = 56;
            originalAction = 56;
        }

        if(originalAction == 55){
            wallButton.setSelected(true);
            emailButton.setSelected(false);
            // The "to" row starts hidden for wall posts; the email toggle later makes it visible
            // and animates its height.
            toContainer.setVisibility(View.GONE);
        }else if(originalAction == 56){
            wallButton.setSelected(false);
            emailButton.setSelected(true);
        }

        // The type's preference settings give the default birthday time and message; either value
        // may be missing, in which case the code below keeps the stored values or leaves the field
        // empty.
        UserPreference preference = UserManager.getInstance().getPreference(task.taskType);
        HashMap<String, Object> doSettings = preference != null ? preference.doSettings : null;
        Object o = task.payload.get("scheduledDate");
        // A stored schedule is parsed as seconds; otherwise getDefaultScheduledDate combines the
        // birthday with the preferred time of day.
        if(o != null && o.toString().length() > 0){
            originalScheduledDate = scheduledDate = Long.parseLong(o.toString());
        }else{
            originalScheduledDate = scheduledDate = getDefaultScheduledDate(task, doSettings);
        }

        o = task.payload.get("message");
        if(o != null && o.toString().length() > 0){
            originalMessage = message = o.toString();
            messageEdit.setText(originalMessage);
            messageEdit.setSelection(messageEdit.getText().length());
        }else{
            // If the task has no message, the preferred default message fills the box, and
            // originalMessage is set to it as well, so keeping the default does not count as an
            // edit.
            String defaultMessage  = (doSettings != null && doSettings.containsKey("defaultBirthdayMessage"))
                    ? doSettings.get("defaultBirthdayMessage").toString() : null;
            if(!TextUtils.isEmpty(defaultMessage)){
                originalMessage = message = defaultMessage;
                messageEdit.setText(originalMessage);
                messageEdit.setSelection(messageEdit.getText().length());
            }
        }

        o = task.payload.get("receiverEmail");
        // Runs only when the key exists; a stored empty value shows a prompt instead of an
        // address.
        if(o != null){
                originalEmail = email = o.toString();
                if(!TextUtils.isEmpty(originalEmail))
                    toText.setText(originalEmail);
                else
                    toText.setText("Add an email address");

        }
        o = task.payload.get("customAttributionImage");
        customAttributionImage = o != null ? o.toString() : "";
        savedCustomImage = customAttributionImage;

        // For tasks that can still be edited, slot 0 is the upload tile and a saved custom image
        // takes slot 1; for the other states the custom image, if there is one, takes slot 0, and
        // there is no upload tile.
        if(task.state == Task.TaskOpenState || task.state == Task.TaskProposedState){
            // an empty entry is the "upload image" slot
            giftImages.add(0, "");
            if(customAttributionImage.length() > 0)
                giftImages.add(1, customAttributionImage);
        }else{
            if(customAttributionImage.length() > 0)
                giftImages.add(0, customAttributionImage);
        }

        o = task.payload.get("attributionImageUrl");
        if(o != null && o.toString().length() > 0){
            originalAttributionImageUrl = task.payload.get("attributionImageUrl").toString();
        }else {
            originalAttributionImageUrl = "";
        }
        // Looks for the stored image URL in the list; i ends at the first match, or at the list
        // size when there is none.
        int i = 0;
        for(; i < giftImages.size(); i++){
            if(originalAttributionImageUrl.equals(giftImages.get(i)))
                break;
        }
        // No match selects slot 1. For example, a stored URL that is no longer a stock image gives
        // i == size, so index 1 is chosen.
        if(i == giftImages.size()){
            selectedImageIndex = 1;
            originalImageIndex = 1;
        }else if(originalAttributionImageUrl.length() == 0 && i == 0){
            selectedImageIndex = 1;
            originalImageIndex = 1;
        }else{
            selectedImageIndex = i;
            originalImageIndex = i;
        }

        o = task.payload.get("receiverName");
        if(o != null)
            receiverName = o.toString();
        else
            receiverName = "";
        toNameText.setText(Html.fromHtml(String.format("<b>To %s:</b> (tap message to edit)", receiverName)));

        refreshGiftImages(true);

        // Only here do the wall, email, "to" and "when" controls get click listeners, so in every
        // other state they ignore taps.
        if(task.state == Task.TaskProposedState || task.state == Task.TaskOpenState) {
            wallButton.setOnClickListener(this);
            emailButton.setOnClickListener(this);
            findViewById(R.id.activity_facebook_birthday_to_btn).setOnClickListener(this);
            findViewById(R.id.activity_facebook_birthday_when_btn).setOnClickListener(this);

            updateScheduleText(System.currentTimeMillis(), scheduledDate * 1000);
            scheduleButton.setBackgroundResource(R.drawable.edo_button_blue_round);
        }else if(task.state == Task.TaskScheduledState){

            toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
            toText.setEnabled(false);
            messageEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
            messageEdit.setPadding(AQUtility.dip2pixel(this, 20), 0, AQUtility.dip2pixel(this, 10), 0);
            messageEdit.setEnabled(false);
            whenText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);

            scheduleButton.setText("Cancel");
            scheduleButton.setBackgroundResource(R.drawable.edo_button_gray_round);

            String dateString = formatDate(new Date(scheduledDate * 1000));
            whenText.setText(dateString);
        }else if(task.state == Task.TaskCompletedState){
            toText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
            toText.setEnabled(false);
            messageEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);
            messageEdit.setPadding(AQUtility.dip2pixel(this, 20), 0, AQUtility.dip2pixel(this, 10), 0);
            messageEdit.setEnabled(false);
            whenText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lockicon, 0);

            scheduleButton.setText("Delivered");
            scheduleButton.setBackgroundResource(R.drawable.edo_button_gray_round);
            scheduleButton.setEnabled(false);

            String dateString = formatDate(new Date(scheduledDate * 1000));
            whenText.setText(dateString);
        }

        // Without a Facebook receiver only email can be used, so the switcher and the whole gift
        // image area are hidden.
        if(TextUtils.isEmpty(toId)){
            findViewById(R.id.activity_facebook_wall_email_container).setVisibility(View.GONE);
            findViewById(R.id.activity_facebook_birthday_select_an_image_tip_division).setVisibility(View.GONE);
            findViewById(R.id.activity_facebook_birthday_select_an_image_tip_txt).setVisibility(View.GONE);
            findViewById(R.id.activity_facebook_birthday_gift_images_container1).setVisibility(View.GONE);
            findViewById(R.id.activity_facebook_birthday_tip_txt).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the message and checks the edits. An email send with no address fails unless the call
     * comes from the back path; an empty message always fails. When anything differs from the
     * snapshot, or dirty is already set, it writes action, schedule, message, address and image
     * into the task payload. It changes the payload only, and saving is up to the caller.
     */
    boolean applyEdits(boolean fromOnBack){
        message = messageEdit.getText().toString();
        if(action == 56){
            if(!fromOnBack && TextUtils.isEmpty(email)){
                toText.setError("Input an Email");
                return false;
            }
            // Flags a new non-empty address, such as "a@x" changed to "b@x", and also a cleared
            // address whose original was not empty.
            if((!TextUtils.isEmpty(email) && !email.equals(originalEmail)) || (TextUtils.isEmpty(email) && !TextUtils.isEmpty(originalEmail))){
                dirty = true;
            }
        }

        if(action != originalAction){
            dirty = true;
        }

        if(TextUtils.isEmpty(message)){
            messageEdit.setError("Write something...");
            return false;
        }else {
            if(!message.equals(originalMessage))
                dirty = true;
        }

        // Covers the wall action too: an address changed by an earlier email selection still marks
        // the task dirty when there was an original address.
        if(!dirty && originalEmail != null && !originalEmail.equals(email))
            dirty = true;

        // The URL at the current selection is compared with the stored URL; picking another tile,
        // or uploading into the selected slot, changes it.
        if(!dirty && !(giftImages.get(selectedImageIndex).equals(originalAttributionImageUrl)))
            dirty = true;

        // pickDateTime changes scheduledDate without touching dirty, so the schedule change is
        // caught here.
        if(scheduledDate != originalScheduledDate)
            dirty = true;

        if(!dirty && !customAttributionImage.equals(savedCustomImage))
            dirty = true;

        if(dirty){
            task.taskAction = action;
            List<Integer> enabledActionIds = new ArrayList<Integer>();
            enabledActionIds.add(action);
            task.payload.put("enabledActionIds", enabledActionIds);
            task.payload.put("scheduledDate", scheduledDate);
            task.payload.put("message", message);
            task.payload.put("receiverEmail", email);
            // The payload gets both the index and the URL; the URL is what bindTask matches on the
            // next open.
            task.payload.put("attributionImageIdx", selectedImageIndex);
            String attachUrl = giftImages.get(selectedImageIndex);
            task.payload.put("attributionImageUrl", attachUrl);
            if(!TextUtils.isEmpty(savedCustomImage))
                task.payload.put("customAttributionImage", savedCustomImage);
        }

        return true;
    }

    /**
     * Makes sure the payload carries the sender details that the chosen action needs, and fills
     * missing ones from UserManager. It returns false when a needed value is not available. On
     * success it also stores the action as the only enabled action id.
     */
    private boolean fillSenderInfo(){
        if(action == 55){
            Object senderId = task.payload.get("senderId");
            if(senderId == null || senderId.toString().length() == 0){
                // Account id and access token are both read with key 2 and must both be non-empty
                // before either is stored.
                senderId = UserManager.getInstance().getAccountId(2, null);
                String to = UserManager.getInstance().getAccessToken(2, null);
                if (TextUtils.isEmpty((String)senderId) ||
                        TextUtils.isEmpty(to)) {
                    return false;
                }
                task.payload.put("senderId", senderId);
                task.payload.put("fbAccessToken", to);

            }
        }else if(action == 56){
            Object senderEmail = task.payload.get("senderEmail");
            if(senderEmail == null || senderEmail.toString().length() == 0){
                senderEmail = UserManager.getInstance().getUserInfo(4);
                if(TextUtils.isEmpty((String)senderEmail)){
                    return false;
                }
                task.payload.put("senderEmail", senderEmail);
            }

            Object senderName = task.payload.get("senderName");
            if(senderName == null || senderName.toString().length() == 0){
                // The name joins the values the code calls firstName and lastName and is trimmed.
                // For example, null and "Lee" gives "Lee", while two nulls give an empty string
                // and a false return.
                String firstName = UserManager.getInstance().getUserInfo(1);
                String lastName = UserManager.getInstance().getUserInfo(2);
                senderName = firstName != null ? firstName : "";
                senderName = lastName != null ? (String)senderName + " " + lastName : senderName;
                senderName = ((String)senderName).trim();
                if(((String)senderName).length() > 0)
                    task.payload.put("senderName", senderName);
                else
                    return false;
            }
        }
        // Replaces the Integer list that applyEdits stored with a one-element list holding the
        // action as text, such as ["56"].
        List<String> enabledActionIds = new ArrayList<String>();
        enabledActionIds.add(String.valueOf(action));
        task.payload.put("enabledActionIds", enabledActionIds);

        return true;
    }

    /**
     * Validates the edits first; if that fails, the field errors are already shown and nothing is
     * scheduled.
     */
    private void schedulePost(){
        if(applyEdits(false)){
            // Only the email action waits for PermissionManager when sender details are missing,
            // and after state code 0 the details are filled again and the task is scheduled. For
            // the wall action, doSchedule runs whether or not fillSenderInfo succeeded.
            if(!fillSenderInfo() && action == 56){
                PermissionManager.getInstance().connect("EdoUser|email,name", this, new EdoPermissionCallback() {
                    @Override
                    public void callback(int stateCode, HashMap<String, Object> data) {
                        if(stateCode == 0){
                            fillSenderInfo();
                            doSchedule();
                        }
                    }
                });
            }else{
                doSchedule();
            }
        }
    }

    /**
     * Pushes the task through EdoDoHelper with no UI of its own and shows the loading dialog until
     * the outcome message arrives.
     */
    private void doSchedule(){
        // never schedule less than three minutes ahead
        long now = System.currentTimeMillis() / 1000 + 60 * 3;
        // Only the payload is moved forward; the scheduledDate field keeps its value. For example,
        // a time 10 seconds in the past is stored as now plus 180 seconds.
        if(scheduledDate < now){
            task.payload.put("scheduledDate", now);
        }
        EdoDoHelper helper = new EdoDoHelper(task);
        helper.setWebHost(new EdoWebHost(this){
            @Override
            public void handleMessage(Message msg) {
                EdoLog.w(TAG, "schedule helper message=" + msg.what);
                // Messages that arrive after the activity is destroyed, or after the user
                // cancelled the loading dialog, are ignored. In the cancelled case the dialog is
                // not dismissed here.
                if(!destroyed) {
                    if (cancelled) {
                        EdoLog.w(TAG, "schedule cancelled");
                        return;
                    }

                    switch (msg.what) {
                        // Message 1002 carries the outcome in arg1: 0 succeeds, -4 is shown as a
                        // network error, -2 is ignored and any other value shows a generic
                        // failure.
                        case 1002:
                            hideLoading();
                            if (msg.arg1 == 0) {
                                showFirstPostTip();
                            } else if (msg.arg1 == -4) {
                                EdoDialogHelper.toast(R.string.network_error);
                            } else if (msg.arg1 != -2) {
                                EdoDialogHelper.toast(R.string.do_fail);
                            }
                            break;

                        case 1203:
                            // 1203 tells the helper to run its next step, which keeps the chain of
                            // actions moving until the 1002 outcome.
                            helper.executeNextAction();
                            break;

                        default:
                            super.handleMessage(msg);
                    }
                }
            }
        });
        // showLoading clears cancelled first, so a cancel left over from an earlier request cannot
        // swallow this one's messages.
        showLoading();
        helper.doItWithoutUI();

        EdoReporting.logEventForTaskType("3_Dic", task.taskType);
    }

    /**
     * Asks EdoDoHelper to cancel the scheduled task; on success the task is moved back through
     * taskUndoIt and the activity closes.
     */
    private void cancelSchedule(){
        EdoDoHelper helper = new EdoDoHelper(task, new EdoWebHost(this){
            @Override
            public void handleMessage(Message msg) {
                if(!isFinishing()) {
                    // The dialog is dismissed for any message while the activity is still active,
                    // even before the cancelled check.
                    loadingDialog.dismiss();

                    if (cancelled) {
                        EdoLog.w(TAG, "unschedule cancelled");
                        return;
                    }

                    switch(msg.what){
                        case 1204:
                            // Uses the same arg1 convention as scheduling: 0 succeeds, -4 is a
                            // network error, -2 is ignored, and anything else is a failure.
                            if(msg.arg1 == 0){
                                dataService.taskUndoIt(task);
                                finishToList();
                            }else if(msg.arg1 == -4){
                                EdoDialogHelper.toast(R.string.network_error);
                            }else if(msg.arg1 != -2){
                                EdoDialogHelper.toast(R.string.do_fail);
                            }
                            break;
                    }
                }
            }
        });

        // Reset before the dialog opens, since the handler returns early once a cancel sets the
        // flag.
        this.cancelled = false ;
        loadingDialog.show(getSupportFragmentManager(), "loading");

        helper.cancelTask();
    }

    /**
     * Draws one square tile per giftImages entry and marks the selected one. With init it rebuilds
     * all tiles and picks an image source for each; without init it keeps the existing tiles and
     * updates only their enabled and selected state. Tiles can be chosen only for editable tasks
     * using the wall action; otherwise the fuzzy overlay is shown.
     */
    private void refreshGiftImages(boolean init){
        int sWidth = EdoUtilities.getScreenWidth(this);
        int giftPadding = (int) getResources().getDimension(R.dimen.margin_s_x);
        int size = giftImages.size();
        int childSize = 0;
        boolean enabled = true;
        if(task.state == Task.TaskProposedState || task.state == Task.TaskOpenState){
            // Editable tasks fit four and a half tiles across the screen and the others fit four.
            // For example, with a width of 1080 and padding of 16 the sizes are (1080 - 80) / 4.5
            // = 222 and 1000 / 4 = 250.
            childSize = (int) ((sWidth - giftPadding * 5) / 4.5f);
            if(action == 56){
                findViewById(R.id.activity_facebook_birthday_gift_images_fuzzy).setVisibility(View.VISIBLE);
                enabled = false;
            }else{
                findViewById(R.id.activity_facebook_birthday_gift_images_fuzzy).setVisibility(View.GONE);
            }
        }else{
            childSize = (int) ((sWidth - giftPadding * 5) / 4f);
            enabled = false;
            findViewById(R.id.activity_facebook_birthday_gift_images_fuzzy).setVisibility(View.VISIBLE);
        }

        HashMap<String, String> map = null;
        HashMap<String, Integer> map1 = null;
        // The existing views are kept only for a refresh without init whose count still matches
        // the list; otherwise the container is cleared and the lookup maps are loaded.
        if (!init && size == giftContainer.getChildCount()) {}
        else {
            giftContainer.removeAllViews();
            map = EdoConfig.getBirthdayCustomImagesThumb();
            map1 = EdoConfig.getBirthdayCustomImagesCache();
        }
        for(int i = 0 ;  i < size; i++){
            ImageView image;
            View view;
            // Each new tile after the first gets a left margin equal to the padding, so the four
            // gaps plus the outer padding add up to the five paddings taken from the width.
            if(init){
                view = getLayoutInflater().inflate(R.layout.item_fb_gift, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(childSize, childSize);
                if(i > 0){
                    params.leftMargin = giftPadding;
                }else{
                    params.leftMargin = 0;
                }
                view.setLayoutParams(params);
                giftContainer.addView(view);

                image = (ImageView) view.findViewById(R.id.item_fb_gift_img);
                image.setBackgroundResource(R.drawable.edo_button_selected_high_light);

                String imgUrl = giftImages.get(i);
                // The empty entry becomes the upload tile, tinted purple or gray by the enabled
                // state and tagged -1.
                if(TextUtils.isEmpty(imgUrl)) {
                    IconDrawable drawable = new IconDrawable(getResources(), R.drawable.fb_gift_uploadimage);
                    if(enabled)
                        drawable.setColor(getResources().getColor(R.color.edo_purple));
                    else
                        drawable.setColor(getResources().getColor(R.color.edo_gray));
                    image.setImageDrawable(drawable);
                    view.setOnClickListener(this);
                    view.setTag(-1);
                }else {
                    // The uploaded slot is decoded from the local picked file at tile size. If
                    // decoding returns null, it falls back to loading the uploaded name through
                    // AQuery. An OutOfMemoryError during decoding is caught and the tile is left
                    // without an image.
                    if (i == uploadIndex) {
                        try {
                            Bitmap bitmap = ImageThumbnail.bitmapDecode(imageUri.getPath(), childSize, childSize);
                            if(bitmap != null)
                                image.setImageBitmap(bitmap);
                            else {
                                EdoLog.w(TAG, "ImageThumbnail failed");
                                aq.id(image).image(imgUrl, true, true, childSize, R.drawable.default_photo);
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }else if(map1.containsKey(imgUrl)){
                        image.setImageResource(map1.get(imgUrl));
                    }else if(map.containsKey(imgUrl)){
                        String thumbnailUrl = map.get(imgUrl);
                        aq.id(image).image(thumbnailUrl, true, true, childSize, R.drawable.default_photo);
                    }else{
                        aq.id(image).image(imgUrl, true, true, childSize, R.drawable.default_photo);
                    }

                    view.setOnClickListener(this);
                    view.setTag(i);
                }
            }else {
                view = giftContainer.getChildAt(i);
                image = (ImageView) view.findViewById(R.id.item_fb_gift_img);
            }
            // Applied on both paths, so switching the action between wall and email enables or
            // disables the tiles without a rebuild.
            view.setEnabled(enabled);
            View checkedView = view.findViewById(R.id.item_fb_gift_checked_img);
            if(i == selectedImageIndex){
                checkedView.setVisibility(View.VISIBLE);
                image.setSelected(true);
                // A selection at index 4 or higher scrolls the strip fully right, and one at index
                // 0 or 1 scrolls it fully left; indices 2 and 3 leave it where it is. The 100 ms
                // delay makes the scroll run after the current pass.
                if (i > 3) {
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            giftScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    }, 100);
                }else if(i < 2){
                    AQUtility.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            giftScrollView.fullScroll(View.FOCUS_LEFT);
                        }
                    }, 100);
                }
            }else{
                checkedView.setVisibility(View.GONE);
                image.setSelected(false);
            }
        }
    }

    /**
     * Both arguments are in milliseconds. A time less than three minutes ahead shows "SEND NOW"
     * with the current time; for example, a time two minutes ahead gives "SEND NOW". A later time
     * shows the post or email label with the scheduled time.
     */
    private void updateScheduleText(long nowMillis, long scheduledMillis){
        String dateString = null;
        if((scheduledMillis - 1000 * 60 * 3) < nowMillis){
            scheduleButton.setText("SEND NOW");
            dateString = formatDate(new Date(nowMillis));
        }else{
            if(action == 55)
                scheduleButton.setText(R.string.schedule_post);
            else
                scheduleButton.setText(R.string.schedule_email);
            dateString = formatDate(new Date(scheduledMillis));
        }
        whenText.setText(dateString);
    }

    /**
     * Saves the edits on the back button, the title back button or a right swipe; the email
     * address is not required here. If the message is empty, a confirm dialog lets the user leave
     * without saving. Before the task and service are loaded, it simply leaves.
     */
    private void saveAndExit(){
        if (task != null && dataService != null) {
            if(applyEdits(true)){
                // The task is written only when applyEdits or a toggle set dirty, so opening and
                // closing a card without changes leaves it untouched.
                if(dirty)
                    dataService.updateTask(task, false) ;
            }else{
                EdoDialogHelper.confirm(this, R.string.task_has_error, new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE)
                            finishToList();
                    }
                });
                return;
            }
        }
        finishToList();
    }

    /**
     * Layout is only known once the window first gains focus, so the indicator setup waits for
     * that moment and runs once.
     */
    boolean firstFocus = true;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(firstFocus){
            firstFocus = false;
            // Both positions centre the indicator under a button: the midpoint of the button's
            // left and right edges minus half the indicator's width.
            int fromX = (wallButton.getLeft() + wallButton.getRight()) / 2 - selectedIndicator.getWidth() / 2;
            int toX = (emailButton.getLeft() + emailButton.getRight()) / 2 - selectedIndicator.getWidth() / 2;
            // A 1 ms animation from fromX to fromX places the indicator under the wall button.
            ObjectAnimator.ofFloat(selectedIndicator, "x", fromX, fromX).setDuration(1).start();
            indicatorAnimator = ObjectAnimator.ofFloat(selectedIndicator, "x", fromX, toX).setDuration(300);

            // For email tasks the indicator then slides under the email button, matching the state
            // bindTask chose.
            if(action == 56){
                indicatorAnimator.start();
            }
        }

        // Asks once per return from an external action, and only for editable tasks, whether to
        // complete the card. The flag is cleared before the dialog opens so it is not shown again.
        if(hasFocus && showRemoveDialog){
            if(task != null && (task.state == Task.TaskOpenState || task.state == Task.TaskProposedState)) {
                showRemoveDialog = false;
                EdoDialogHelper.confirm(this, "Remove this card from your feed and mark it as completed?", null,
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                                    if (task.state == Task.TaskScheduledState) {
                                        new EdoDoHelper(task, new EdoWebHost(FacebookBirthdayActivity.this) {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                loadingDialog.dismiss();
                                                switch (msg.what) {
                                                    case 1002:
                                                        if (msg.arg1 == 0) {
                                                            EdoDialogHelper.toast(R.string.done);
                                                            dataService.taskComplete(task) ;
                                                            finishToList();
                                                        } else if (msg.arg1 == -4) {
                                                            EdoDialogHelper.toast(R.string.network_error);
                                                        } else if (msg.arg1 != -2) {
                                                            EdoDialogHelper.toast(R.string.do_fail);
                                                        }
                                                        break;
                                                }

                                            }
                                        }).cancelTask();
                                    } else {
                                        dataService.taskComplete(task) ;
                                        finishToList();
                                    }
                                }
                            }
                        });

            }
        }
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    /**
     * When opened from the smart list, it brings that screen back to the top with CLEAR_TOP before
     * finishing; otherwise it only finishes.
     */
    private void finishToList(){
        if (backToSmartList){
            Intent data = new Intent(this, SmartTaskActivity.class);
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(data);
        }
        finish();
    }

    /**
     * Opens the picker with the current time as the earliest choice; a schedule already in the
     * past is shown as now.
     */
    private void pickDateTime(){
        long todayMillis = System.currentTimeMillis();
        long scheduledMillis = scheduledDate * 1000;
        if(scheduledMillis < todayMillis)
            scheduledMillis = todayMillis;
        EdoDateTimePickerFragment.getInstance(this, 2, todayMillis, scheduledMillis,
                "MM/dd/yyyy h:mm:ss a z", new EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback() {
                    @Override
                    public void callback(int stateCode, Date date) {
                        if(stateCode == 0){
                            // The picked date is stored in seconds, and the label uses the same
                            // three-minute threshold as updateScheduleText.
                            scheduledDate = date.getTime() / 1000;
                            String dateString = formatDate(date);
                            whenText.setText(dateString);
                            if(date.getTime() - System.currentTimeMillis() < 1000 * 60 * 3){
                                scheduleButton.setText("SEND NOW");
                            }else {
                                if(action == 55)
                                    scheduleButton.setText(R.string.schedule_post);
                                else
                                    scheduleButton.setText(R.string.schedule_email);
                            }
                        }
                    }
                }).show(getSupportFragmentManager(), "date_time_picker");
    }

    /**
     * Always formats with an English locale, so month and day names do not follow the device
     * language.
     */
    private final String formatDate(Date date){
        Locale loc = new Locale("en");
        SimpleDateFormat sdf = new SimpleDateFormat(EdoUtilities.getLongDateFormat(false), loc);
        return sdf.format(date);
    }

    /**
     * The first successful schedule shows a tip dialog and records the firstPostBirthday
     * preference; later ones only show a toast. Both paths end with finishToList.
     */
    private void showFirstPostTip(){
        String str = EdoUtilities.getPref("firstPostBirthday");
        if(TextUtils.isEmpty(str)){
            EdoDialogHelper.alert(this, "Success", getString(R.string.task_first_done_tip), new SimpleFragmentDialogCallback() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishToList();
                }
            });
            EdoUtilities.setPref("firstPostBirthday", "1");
        }else{
            EdoDialogHelper.toast(R.string.done);
            finishToList();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        if(velocityX > 500 && e2.getX() - e1.getX() > 100 && Math.abs(e2.getY() - e1.getY()) < 100){
            EdoLog.d(TAG, "fling");
            saveAndExit();
            return true;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(giftScrollView.getState()){
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns seconds: the payload birthday, or the current time if it cannot be read, with the
     * hour and minute replaced by those of the preferred birthday time. The seconds are kept. For
     * example, a birthday at 00:00 and a preferred time that reads 09:30 in the default time zone
     * give 09:30 on the birthday date.
     */
    public static long getDefaultScheduledDate(Task task, HashMap<String, Object> doSettings){
        String hourTime = null;
        if(doSettings != null && doSettings.containsKey("defaultBirthdayTime"))
            hourTime = doSettings.get("defaultBirthdayTime").toString();

        long defaultTime = 0;
        // A missing birthday makes toString throw, and the catch falls back to the current time.
        try {
            defaultTime = Long.parseLong(task.payload.get("birthday").toString());
        } catch (Exception e) {
            defaultTime = System.currentTimeMillis() / 1000;
            e.printStackTrace();
        }

        // A preferred time that does not parse also falls back to the current time, which drops
        // the birthday date.
        if(!TextUtils.isEmpty(hourTime)) {
            try {
                long hourTimeMillis = Long.parseLong(hourTime) * 1000;
                Calendar calendar0 = Calendar.getInstance();
                calendar0.setTimeInMillis(hourTimeMillis);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(defaultTime * 1000);
                calendar.set(Calendar.HOUR_OF_DAY, calendar0.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendar0.get(Calendar.MINUTE));

                defaultTime = calendar.getTimeInMillis() / 1000;

            } catch (Exception e) {
                e.printStackTrace();
                defaultTime = System.currentTimeMillis() / 1000;
            }
        }
        return defaultTime;
    }

    /**
     * Returns 55 only when the payload has a receiver id and its isFacebook value parses as true;
     * in every other case it returns 56, whatever taskAction holds.
     */
    public static int getDefaultAction(Task task){
        int action = task.taskAction;
        String receiverId = (String) task.payload.get("receiverId");
        boolean specific = false;
        if (task.payload.containsKey("isFacebook"))
            specific = Boolean.parseBoolean(task.payload.get("isFacebook").toString());
        if(!TextUtils.isEmpty(receiverId) && specific){
            action = 55;
        }else{
            action = 56;
        }
        return action;
    }

    /**
     * Clears the cancelled flag before showing the shared loading dialog, so the new request's
     * messages are handled.
     */
    private void showLoading() {
        EdoLog.d(TAG, "dismissProgressDialog");
        this.cancelled = false ;
        loadingDialog.show(getSupportFragmentManager(),"loading");
    }

    /**
     * Skips dismissal once the activity is destroyed.
     */
    private void hideLoading() {
        EdoLog.d(TAG, "dismissProgressDialog");
        if (!destroyed && loadingDialog != null){
            loadingDialog.dismiss();
        }
    }


    /**
     * Built the first time a wall or email toggle is pressed; start grows the "to" row and reverse
     * shrinks it.
     */
    ValueAnimator toAnimator;
    /**
     * Zero means not yet read; the toggle handlers use this to build the animator only once.
     */
    int savedToBtnHeight;
    /**
     * On each frame it writes the animated value into the "to" row's layout height and requests a
     * layout, so the row grows or shrinks smoothly.
     */
    ValueAnimator.AnimatorUpdateListener heightListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int value = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = toContainer.getLayoutParams();
            params.height = value;
            toContainer.requestLayout();
        }
    };
}
