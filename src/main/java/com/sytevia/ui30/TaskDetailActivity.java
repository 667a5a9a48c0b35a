/*
 * Shows one task, or a recipe definition when no task id is given, in a shared embedded web view
 * and connects that page to native code. init reads the intent extras, attaches the web view and
 * asks for the data service. When callback receives the service, the task or definition is looked
 * up and pushed to the page as escaped JSON through JavaScript calls. The page replies with
 * messages that TaskDetailHandler dispatches by code, driving EdoDoHelper, the title bar, the
 * loading dialog and exit. The fields dataService, recipe, task and doHelper fill in that order,
 * and a back press arms a four-second exit fallback that the page can cancel.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoDirectionHelper;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.sytevia.webengine40.EdoDoHelper;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the title bar buttons, IEdoDataCallback to receive the data
 * service, and Runnable as the timer that releases the click lock.
 */
public class TaskDetailActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback, Runnable {
    public static final String TAG = TaskDetailActivity.class.getSimpleName();
    /**
     * Comes from EdoWebdoEngine.getWebView(1) and is attached into contentView in init;
     * exitActivity detaches it again.
     */
    EdoWebView webView;
    TaskDetailHandler webHost;
    ViewGroup contentView;

    /**
     * Read from the "TASK_ID" and "TASK_TYPE" extras; an empty taskId leads callback to show the
     * recipe definition instead of a task.
     */
    String taskId;
    Task task;
    Recipe recipe;
    /**
     * Stays null until callback runs, so onActivityResult and onDestroy check it before use.
     */
    IEdoDataService dataService;

    EdoLoadingDialogFragment loadingDialog;
    /**
     * Created in loadTask once the task is final; the doit messages 1201 to 1205 call into it.
     */
    EdoDoHelper doHelper;
    /**
     * When true, exitActivity opens SmartTaskActivity with FLAG_ACTIVITY_CLEAR_TOP before
     * finishing.
     */
    boolean backToSmartList;

    int taskType;
    CommonTaskDetailTitle titleBar;

    /**
     * Set from the "dialog" extra; in dialog mode the window is styled as a dialog and the title
     * bar is hidden.
     */
    boolean dialogMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        init();
    }

    /**
     * webHost is created before any early return because onStart, onResume, onPause, onStop and
     * onDestroy call it unconditionally, even when init exits early.
     */
    void init(){
        webHost = new TaskDetailHandler(this);

        // Without a login or a started application, reLogin runs and init stops, so webView and
        // the other views stay null; exitActivity tolerates the null webView.
        if(!EdoUtilities.isLogined() || !EdoApplication.STARTED){
            EdoAppHelper.reLogin(this);
            return;
        }

        Bundle extras = getIntent().getExtras();

        if(null == extras){
            exitActivity();
            return;
        }

        backToSmartList = extras.getBoolean("backToSmartList");
        taskId = extras.getString("TASK_ID");
        taskType = extras.getInt("TASK_TYPE");

        // Either a task id or a nonzero type is required; for example, a missing TASK_ID together
        // with TASK_TYPE 0 closes the activity at once.
        if(TextUtils.isEmpty(taskId) && 0 == taskType){
            EdoLog.e(TAG, "task id & type is empty");
            exitActivity();
            return;
        }

        contentView = (ViewGroup) findViewById(R.id.activity_task_detail_content);

        webView = EdoWebdoEngine.getWebView(1);
        webView.attachWebview(webHost, contentView);

        titleBar = (CommonTaskDetailTitle) findViewById(R.id.activity_task_detail_title);
        titleBar.setOnClickListener(this);
        titleBar.setWebHost(webHost);
        loadingDialog = EdoDialogHelper.loading();
        //get dataservice
        EdoApplication.getDataService(this);
        dialogMode = extras.getBoolean("dialog");
        if (dialogMode) {
            ActivityUtils.makeDialog(this, this);
            titleBar.setVisibility(View.GONE);
        } 
        // Called last, after the web view is attached and the title bar is wired to the same host.
        webHost.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen records its taskId again.
        EdoApplication.setTaskIdOnView(taskId);
        webHost.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webHost.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webHost.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webHost.onStop();
    }

    /**
     * Registered in callback and removed in onDestroy, both with mask 2, so only recipe changes
     * reach it.
     */
    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {

        @Override
        public void callback(int changeType, int newData, String connType, Map<String, Object> data) {
            // Once the activity is destroyed the update is dropped, so nothing is sent to a
            // detached web view.
            if(destroyed){
                return;
            }

            // recipe data changed
            if((changeType & 2) == 2){
                HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
                dodef.put("enabled", recipe.isActive());
                // escapeEcmaScript lets the JSON sit inside the single-quoted argument of the
                // script call; a quote in a value becomes an escaped quote instead of ending the
                // string.
                String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
                webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefStr));
            }
        }
    };

    @Override
    public void onDestroy(){
        // The loading dialog is dismissed before super.onDestroy, while its fragment manager is
        // still usable.
        if(null != loadingDialog && loadingDialog.isVisible()){
            loadingDialog.dismiss();
        }

        super.onDestroy();
        webHost.onDestory();
        // The service may never have arrived, for example when init returned early, so the
        // listener is removed only when one exists.
        if(null != dataService)
            dataService.disconnect(dataChangedListener, 2);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result can come back before the service is connected; forwarding waits until the
        // service is obtained so the host can use it.
        if (null == dataService) {
            EdoApplication.getDataService(new IEdoDataCallback() {
                @Override
                public void callback(int result, Object service) {
                    webHost.onActivityResult(requestCode, resultCode, data);
                }
            });
        } else {
            webHost.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {  
        super.onWindowFocusChanged(hasFocus);  
        // Any change of window focus cancels a pending back-button exit fallback.
        AQUtility.removePost(exitRunnable);
    }  

    @Override
    public void onBackPressed(){
        sendBackEvent();
    }

    /**
     * The fallback exit is posted before the page is told, so the activity still closes after 4000
     * ms if the page never answers; a 1106 or page-finished message cancels it.
     */
    private void sendBackEvent(){
        // exit anyway if the page does not handle the back event in time
        AQUtility.postDelayed(exitRunnable, 4 * 1000);
        webView.sendJavascript("edo.nativeEvent('edo-back-button-pressed');");
    }

    Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            exitActivity();
        }
    };

    /**
     * The shared web view is detached from contentView before finishing; the null check covers an
     * init that stopped before the view was obtained.
     */
    private void exitActivity(){
        if(webView != null)
            webView.detachWebview(contentView);
        if(backToSmartList){
            Intent intent = new Intent(this, SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Set by onClick and cleared by run() one second later, so rapid taps on the title bar buttons
     * act only once.
     */
    private boolean clickLocked;
    @Override
    public void run() {
        clickLocked = false;
    }
    /**
     * Static nested host holding an explicit activity reference; codes it does not handle fall
     * through to EdoWebHost.handleMessage.
     */
    static class TaskDetailHandler extends EdoWebHost{

        TaskDetailActivity activity;

        /**
         * True after an in-screen doit hands over field data (1202, 1209) and false again after
         * 1201; while true, a successful 1002 result does not close the activity.
         */
        boolean doItPending;
        public TaskDetailHandler(TaskDetailActivity activity){
            super(activity);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:{    // show loading
                    activity.loadingDialog.show(activity.getSupportFragmentManager(), "loading");
                    break;
                }
                case 1101:{    // page started
                    // The base host handles the page-started event first, then the progress bar is
                    // shown.
                    super.handleMessage(msg);
                    activity.findViewById(R.id.activity_task_detail_progressBar1).setVisibility(View.VISIBLE);
                    break;
                }
                case 1103:{    // page finished
                    super.handleMessage(msg);

                    // A finished page load cancels the pending back-button exit fallback.
                    AQUtility.removePost(activity.exitRunnable);

                    activity.findViewById(R.id.activity_task_detail_progressBar1).setVisibility(View.GONE);
                    activity.webView.scrollTo(0, 0);

                    String path = (String)msg.obj;
                    // msg.obj holds the loaded path; a path with text both before and after
                    // "/task/", such as "a/task/b", rebuilds the top bar from the current task,
                    // while a doit path does nothing here.
                    if(path.matches(".+/task/.+$") ) {
                        activity.titleBar.processTopbar(activity.task);
                    } else if (path.matches(".+/doit/.+$")) {
                        
                    }
                    break;
                }
                // Unless arg1 is 3 and a task id is present, the activity closes; otherwise
                // loadTask runs again with the task already held in the field.
                case 1104:{
                    if(msg.arg1 != 3 ||
                            TextUtils.isEmpty(activity.taskId)){
                        activity.exitActivity();
                    }else{
                        activity.loadTask();
                    }
                    break;
                }
                case 1106:{
                    // arg1 1 with a non-null obj closes the activity at once; any other
                    // combination means the page handled back itself, so the fallback exit is
                    // cancelled.
                    if(msg.arg1 == 1 && msg.obj != null){
                        activity.exitActivity();
                    }else{
                        AQUtility.removePost(activity.exitRunnable);
                    }
                    break;
                }
                case 1206:{
                    
                    // Rejects the current task through the data service with the flag true.
                    activity.dataService.taskReject(activity.task, true);
                    break;
                }
                case 1207:{
                    // The page sends the task as JSON; it replaces the activity's task and is
                    // saved with updateTask(task, false).
                    String taskJson = (String) msg.obj;
                    activity.task = Task.jsonToTask(taskJson);
                    activity.dataService.updateTask(activity.task, false);
                    break;
                }
                case 1201:
                {
                    doItPending = false;
                    
                    // When arg2 is 1, obj is a task id whose stored task is re-read and handed to
                    // doHelper before the doit runs; otherwise the existing task is used.
                    if(1 == msg.arg2){
                        String taskStr = (String) msg.obj;
                        activity.task = activity.dataService.getTaskById(taskStr);
                        activity.doHelper.setTask(activity.task);
                    }

                    activity.doHelper.executeDoit(false);
                    break;
                }
                case 1202:
                {
                    doItPending = true;
                    // Field values entered on the page; doItPending stays true until a later 1201
                    // clears it.
                    JSONObject fieldsData = (JSONObject) msg.obj;
                    activity.doHelper.inscreenDoItCallback(fieldsData);
                    break;
                }
                case 1209:
                {
                    doItPending = true;
                    JSONObject fieldsData = (JSONObject) msg.obj;
                    activity.doHelper.inscreenDoItCallback2(fieldsData);
                    break;
                }
                case 1203:
                {
                    // Asks the helper to run the next queued action of the doit.
                    activity.doHelper.executeNextAction();
                    break;
                }
                case 1204:
                {
                    activity.loadingDialog.dismiss();
                    
                    // arg1 0 means cancelling may go ahead: taskUndoIt decides between a done
                    // toast with exit and an alert; -1 shows obj as a toast when present, then the
                    // alert; any other value is only logged.
                    int reason = msg.arg1;

                    if(0 == reason){
                        if(activity.dataService.taskUndoIt(activity.task)){
                            EdoDialogHelper.toast(R.string.done);
                            activity.exitActivity();
                        }else{
                            EdoDialogHelper.alert(activity, R.string.unable_cancel_task);
                        }
                    }else if(-1 == reason){
                        if(null != msg.obj){
                            // Appending "" turns whatever object was sent into its string form.
                            String errorHint = msg.obj + "";
                            if(!TextUtils.isEmpty(errorHint))
                                EdoDialogHelper.toast(errorHint);
                        }

                        EdoDialogHelper.alert(activity, R.string.unable_cancel_task);
                    }else{
                        EdoLog.e(TAG, "Should not get here");
                    }
                    break;
                }
                case 1205:{
                    // The cancel request goes to doHelper only after the positive button; choosing
                    // to keep the task does nothing.
                    EdoDialogHelper.confirm(activity, activity.getString(R.string.are_you_sure_to_cancel_this_task), null,
                            activity.getString(R.string.yes_cancel_it), activity.getString(R.string.no_keep_it), new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE){
                                activity.loadingDialog.show(activity.getSupportFragmentManager(), "loading");
                                activity.doHelper.cancelTask();
                            }
                        }
                    });
                    break;
                }
                case 1303:{
                    String feedbackStr = (String) msg.obj;
                    // Empty feedback with arg1 1 rebuilds the top bar from the task, and any other
                    // arg1 calls updateTitle(false); non-empty feedback is parsed as JSON, and a
                    // parse error is printed and ignored.
                    if(TextUtils.isEmpty(feedbackStr)){
                        if(1 == msg.arg1){
                            activity.titleBar.processTopbar(activity.task);
                        }else{
                            activity.titleBar.updateTitle(false);
                        }
                    }else{
                        try {
                            JSONObject jo = new JSONObject(feedbackStr);
                            activity.titleBar.updateTitle(activity, jo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 1002:{    // doit result
                    
                    // Results arriving after the activity has finished are ignored entirely.
                    if(!ActivityUtils.isActivityFinished(activity)){
                        activity.loadingDialog.dismiss();

                        // Success closes the activity unless an in-screen doit is still pending;
                        // task type 5491 first re-reads the stored task's payload flag and, if it
                        // is set, shows an alert that exits on dismiss.
                        if(0 == msg.arg1){
                            if (!doItPending) {
                                if (activity.task.taskType == 5491) {
                                    Object enableLog3MonthsEmails = activity.dataService.getTaskById(activity.task.taskId).payload.get("_enbaleLog3MonthsEmails");
                                    if (enableLog3MonthsEmails != null && (Boolean) enableLog3MonthsEmails) {
                                        EdoDialogHelper.alert(activity, "Thank you. Emails will be logged to Salesforce within the hour.", null, new SimpleFragmentDialogCallback() {
                                            @Override
                                            public void dismiss() {
                                                activity.exitActivity();
                                            }
                                        });
                                        // Leaves the switch so the exitActivity call below does
                                        // not also run while the alert is showing.
                                        break;
                                    }
                                }
                                activity.exitActivity();
                            }
                        }else if(-1 == msg.arg1){
                            if(activity.task.toastOnFailed()){
                                EdoDialogHelper.toast(R.string.do_fail);
                            }
                        }else if(-4 == msg.arg1){
                            if(activity.task.toastOnFailed())
                                EdoDialogHelper.toast(R.string.network_error);
                        }else if(-9 == msg.arg1){
                            EdoDialogHelper.alert(activity, activity.getString(R.string.task_has_changed), null, new SimpleFragmentDialogCallback() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.exitActivity();
                                }
                            });
                        }else if(-3 == msg.arg1){
                            String connTypeStr = (String) msg.obj;
                            EdoDialogHelper.alert(activity, null, connTypeStr);
                        }else if(-2 == msg.arg1){
                            EdoDialogHelper.toast(R.string.auth_usercancelled);
                        }else if(-13 == msg.arg1){
                            //ignore
                        }else if(-7 == msg.arg1){

                        }
                    }
                    break;
                }
                case 1302:{
                    // Only arg1 1 starts the permission connection; other values are ignored.
                    if(1 == msg.arg1){  //enabled
                        activity.connectDiscoveryPermissions();
                    }
                    break;
                }
                case 1301:{    // save user settings
                    Object settings = msg.obj;
                    // arg1 1 maps to enabled; null settings are skipped, and otherwise they are
                    // saved under the activity's taskType.
                    boolean enable = msg.arg1 == 1 ? true : false;

                    if(null != settings)
                        activity.dataService.saveUserSettings(activity.taskType, enable, settings);
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back button is checked before the lock, so back always works even during the
        // one-second lock.
        if (id == R.id.common_task_detail_back_btn) {
            sendBackEvent();
            return;
        }
        
        // Example: a second tap 300 ms after the first finds the lock set and is ignored; run()
        // clears it 1000 ms later.
        if (clickLocked) {
            return;
        } else {
            clickLocked = true;
            AQUtility.postDelayed(this, 1 * 1000);
        }
        
        // Every button below acts only when a task is loaded, so in the definition view they do
        // nothing.
        if(id == R.id.common_task_detail_btn4){
            if(null != task){
                EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task, new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            // The toast reports whether the reject succeeded, and the activity
                            // closes in both cases.
                            if(dataService.taskReject(task, true)){
                                EdoDialogHelper.toast(R.string.done);
                            }else{
                                EdoDialogHelper.toast(R.string.fail);
                            }

                            exitActivity();
                        }
                    }
                });
            }
        }else if (id == R.id.common_task_detail_btn1){
            if(null != task){
                HashMap<String, String> content = task.getShareContent(null);
                QuickActionsHelper.share(this, content, null);
            }
        }else if (id == R.id.common_task_detail_btn2){
            if(null != task){
                // Opens the recipe screen for this task's type.
                Intent intent = new Intent(this, RecipeDetailActivity.class);
                intent.putExtra("TASK_TYPE", task.taskType);
                startActivity(intent);
            }
        }else if (id == R.id.common_task_detail_btn3){
            if(null != task){
                EdoDialogHelper.confirm(this, "Move this card to the History view?", new SimpleFragmentDialogCallback() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            // After confirmation the task is completed and the screen closes.
                            dataService.taskComplete2(task);
                            exitActivity();
                        }
                    }
                });
            }
        } else if (id == R.id.common_task_detail_tip_btn) {
            if (null != task) {
                // ActivityUtils.getIntent may give no intent; then nothing happens, otherwise the
                // target opens with CLEAR_TOP and this activity finishes.
                Intent intent = ActivityUtils.getIntent(this, task);
                if (null != intent) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
    
    /**
     * Stores the service, registers for recipe changes with mask 2 and looks up the recipe, which
     * may be null, by taskType before choosing between the definition and task paths.
     */
    @Override
    public void callback(int result, Object data) {
        if(destroyed){
            return;
        }

        dataService = (IEdoDataService) data;
        dataService.listen(dataChangedListener, 2);

        recipe = dataService.getRecipeById(taskType);

        if(TextUtils.isEmpty(taskId)){
            loadDodef();
        }else{
            // Type 500 ignores taskId and uses the first stored task of type 2011, leaving task
            // null when there are none; loadTask then reports it as not found.
            if(taskType == 500){
                List<Task> tasks = dataService.getTasksByType(2011);
                if (null != tasks && tasks.size() > 0)
                    task = tasks.get(0);
            }else{
                task = dataService.getTaskById(taskId);
            }
            loadTask();
        }
    }

    /**
     * Validates the task, fills type-specific payload fields, builds the top bar, creates
     * doHelper, accepts proposed tasks and finally sends the task to the page as edo.loadTask.
     */
    void loadTask() {
        if (null == task) {
            EdoReporting.logError("TaskNotFound", taskId);
            EdoDialogHelper.toast(R.string.task_not_found);
            exitActivity();
            return;
        } else {
            // Rejected tasks always close; expired tasks close except for type 2083.
            if (task.state == Task.TaskRejectedState){
                EdoDialogHelper.toast(R.string.task_has_been_deleted);
                exitActivity();
                return;
            } else if (task.state == Task.TaskExpiredState && task.taskType != 2083) {
                EdoDialogHelper.toast(R.string.task_is_expired);
                exitActivity();
                return;
            }
        }

        if(task.taskType == 2011){
            // Type 2011 needs both "currTemp" and "condition" in its payload, otherwise a toast is
            // shown and the activity closes.
            if (!task.payload.containsKey("currTemp") || !task.payload.containsKey("condition")) {
                EdoDialogHelper.toast("Location not available for weather!");
                exitActivity();
                return;
            }
        } else if (task.taskType == 2002 || task.taskType == 2003) {
            // Types 2002 and 2003 get their payload prepared by the direction helper before
            // serialization.
            EdoDirectionHelper.parparePayload(task);
        } else if (task.taskType == 10) {
            // Type 10 looks up a contact by first and last name; the first match's account is
            // used, otherwise the default account, and with no account both fields get the
            // localized local string.
            String fName = (String) task.payload.get("firstName");
            String lName = (String) task.payload.get("lastName");
            List<ContentValues> list = EdoContactHelper.findContactByName(fName, lName, null);
            Account account = null;
            if (list.size() > 0) {
                ContentValues cv = list.get(0);
                account = EdoContactHelper.getAccount(cv.getAsString("account_name"),
                        cv.getAsString("account_type"));
            } else {
                account = EdoContactHelper.getDefaultAccount();
            }

            if (null != account) {
                task.payload.put("accountName", account.name);
                task.payload.put("accountType", account.type);
            } else {
                String sLocal = getString(R.string.local);
                task.payload.put("accountName", sLocal);
                task.payload.put("accountType", sLocal);
            }
        } else if(task.taskType == 7){
            // When the payload has "linkedInEmail" and connection 14 is not in state 1, the flag
            // is set to the string "false".
            if(task.payload.containsKey("linkedInEmail")){
                if(dataService.getConnectionState(14) != 1)
                    task.payload.put("connectOnLinkedIn", "false");
            }
        }

        titleBar.processTopbar(task);
        
        // Created only after the payload changes above, so the helper sees the final task.
        doHelper = new EdoDoHelper(task, webHost);

        // Scheduled tasks are left as they are; others copy recipe.dontCompleteTask, and proposed
        // tasks are accepted first.
        if(task.state != Task.TaskScheduledState){
            task.dontCompleteAfterDoit = recipe.dontCompleteTask;
            if(Task.TaskProposedState == task.state){
                dataService.taskAccept(task, true);
            }
        }

        // The task is serialized after all payload changes, then escaped to fit the single-quoted
        // script argument.
        String taskData = EdoUtilities.objToJsonString(task);
        String taskUrl = StringEscapeUtils.escapeEcmaScript(taskData);
        String appPrefs = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(UserManager.getInstance().getAppPreferences()));

        // Looked up with taskType as a string key; a missing preference or missing doSettings is
        // replaced locally by a default so the script always gets a JSON object.
        UserPreference preference = UserManager.getInstance().getPreference(taskType + "");
        if (null == preference) {
            preference = new UserPreference(recipe.doId, true);
        }

        if (preference.doSettings == null) {
            preference.doSettings = new HashMap<String, Object>();
        }

        String doSettings = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(preference.doSettings));

        String dependenceUrl = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dataService.getDependence(task.taskType)));

        // Empty serialized data stops loading: the dialog is dismissed and the activity closes
        // before any script is sent.
        if (TextUtils.isEmpty(taskData) ) {
            Log.w(TAG, "Empty task data or markup");
            loadingDialog.dismiss();
            exitActivity();
            return;
        }

        // Device and user data are sent before the loadTask script.
        EdoWebdoEngine.loadDeviceAndUser(0, webView);
        // Argument order is task, doSettings, app preferences, dependencies, each an escaped JSON
        // string.
        String script = String.format("edo.loadTask('%s', '%s', '%s', '%s');", taskUrl, doSettings, appPrefs, dependenceUrl);
        webView.sendJavascript(script);
    }
    
    /**
     * Used when no task id was given; a missing recipe is reported and closes the activity,
     * otherwise the definition with its "enabled" flag and the whole preference object go to
     * edo.loadDodef.
     */
    private void loadDodef(){
        if(recipe == null){
            EdoReporting.logError("RecipeNotFound", taskType + "");
            EdoDialogHelper.toast("Recipe does not exist!");
            exitActivity();
            return;
        }

        UserPreference preference = UserManager.getInstance().getPreference(taskType + "");
        if (null == preference) {
            EdoLog.w(TAG, "Empty preference, create one with default value");
            preference = new UserPreference(recipe.doId, true);
        }

        if (preference.doSettings == null) {
            preference.doSettings = new HashMap<String, Object>();
        }

        HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
        dodef.put("enabled", recipe.isActive());
        String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
        String prefsStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(preference));
        webView.sendJavascript(String.format("edo.loadDodef('%s','%s')", dodefStr, prefsStr));
    }

    /**
     * When the discovery permissions are already connected, the page just gets enabled true;
     * otherwise a connection is started and its callback re-checks them, sending enabled true or
     * false regardless of the result code.
     */
    private void connectDiscoveryPermissions(){
        if(recipe.arePermissionsConnectedForDiscovery()){
            HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
            dodef.put("enabled", true);
            String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefStr));
        }else{
            ArrayList<String> permissionList = recipe.permissionsForDiscovery();
            // A single permission is connected by name; a list of zero or several permissions
            // takes the branch that connects the whole recipe.
            if(permissionList.size() == 1){
                PermissionManager.getInstance().connect(permissionList.get(0), this, new EdoPermissionCallback() {
                    @Override
                    public void callback(int result, HashMap<String, Object> data) {
                        if(recipe.arePermissionsConnectedForDiscovery()){
                            HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
                            dodef.put("enabled", true);
                            String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefStr));
                        }else{
                            HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
                            dodef.put("enabled", false);
                            String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefStr));
                        }
                    }
                });
            }else{    //combined permissions type
                PermissionManager.getInstance().connect(recipe, this, new EdoPermissionCallback() {
                    @Override
                    public void callback(int result, HashMap<String, Object> data) {
                        if(recipe.arePermissionsConnectedForDiscovery()){
                            HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
                            dodef.put("enabled", true);
                            String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefStr));
                        }else{
                            HashMap<String, Object> dodef = dataService.getDodefJSONStr(recipe.doId);
                            dodef.put("enabled", false);
                            String dodefStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodef));
                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefStr));
                        }
                    }
                });
            }
        }
    }

}
