/*
 * Shows every task of one type as cards in a web page and lets the user delete or accept them from
 * the page or delete all of them at once. onCreate reads the task type and title from the intent
 * extras, builds the web view and requests the data service. When the service arrives it registers
 * dataChangedListener and loads the tasks, and every task change reloads them through
 * smartTaskCallback, which hands the list to LoadCardAsync. The page calls JSDeleteTask and
 * JSAcceptTask. finishMyself tells the service that tasks changed if the list size moved away from
 * the count recorded at the last load.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoSmartTaskCallback;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupedTaskWebActivity extends BaseActivityWithCardJS implements View.OnClickListener, IEdoDataCallback, Runnable {

    IEdoDataService dataService;
    boolean clickLocked;
    int taskType;
    CommonTitle titleBar;
    List<Task> tasks;
    /**
     * The size of tasks recorded when they were last loaded; finishMyself compares it with the
     * list's current size to decide whether to send a change notification.
     */
    int taskCount;

    ProgressBar progressBar;
    ViewGroup webContainer;

    private String title = "";
    private boolean progressShowing = false;

    final String cardsUrl = "/html/cards.html#/cards";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no task type to show, so the activity closes at once.
        if (bundle != null) {
            taskType = bundle.getInt("TASK_TYPE");
            title = bundle.getString("title");
            initViews();
            EdoApplication.getDataService(this);
        } else {
            finish();
        }
    }

    @Override
    public void callback(int result, Object object) {
        // The service can arrive after the activity has been destroyed, and then nothing is
        // registered, so onDestroy has no listener to remove.
        if ( destroyed ) return;
        dataService = (IEdoDataService) object;
        dataService.listen(dataChangedListener, 27);
        setupListeners();
        loadTasks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishMyself();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the listener with the same id, 27, that it was registered with; dataService is
        // null if the service never arrived, and then nothing was registered.
        if (dataService != null)
            dataService.disconnect(dataChangedListener, 27);
    }

    void initViews() {
        setContentView(R.layout.activity_grouped_task_web);
        titleBar = (CommonTitle) findViewById(R.id.activity_grouped_task_common_title);
        titleBar.setRightImgCallback(this);

        titleBar.setLeftImgCallback(this);
        titleBar.setTitle(title);

        progressBar = (ProgressBar) findViewById(R.id.activity_smart_task_progressBar1);

        final String url = EdoWebdoEngine.getUrl(cardsUrl);
        webHost = new BaseActivityWithCardJS.CardWebHost(this);
        webContainer = (ViewGroup) findViewById(R.id.activity_groupedtask_web_container);

        webView = new EdoWebView(this);
        webView.attachWebview(webHost, webContainer);

        webHost.onCreate();
        EdoLog.d(TAG, "Load:" + url);
        webView.loadUrl(url);
    }

    private void setupListeners() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_title_right_img) {
            // Only the positive button acts: it rejects every loaded task in one tasksReject call
            // and then closes with finish(), which skips the change notification in finishMyself.
            // If no tasks are loaded, it just closes.
            EdoDialogHelper.confirm(this, "Warning", "Are you sure you want to delete all tasks?", getString(com.sytevia.gear.R.string.delete),
                    getString(com.sytevia.gear.R.string.cancel), new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (!(tasks == null || tasks.isEmpty())) {
                                    // The tasks are copied into a new list, so tasksReject works
                                    // on its own list rather than the field that reloads replace.
                                    List<Task> tasksToDelete = new ArrayList<Task>();
                                    int taskArraySize = tasks.size() - 1;
                                    for (int i = 0; i <= taskArraySize; i++) {
                                        Task task = tasks.get(i);
                                        tasksToDelete.add(task);
                                    }

                                    dataService.tasksReject(tasksToDelete);
                                    EdoDialogHelper.toast(com.sytevia.gear.R.string.done);

                                }
                                finish();
                            }
                        }
                    });

        }

        else if (id == R.id.common_title_left_img) {
            finishMyself();
        }
    }

    public IEdoDataService getDataService() {
        return dataService;
    }

    @Override
    public void run() {
        clickLocked = false;
    }

    public void finishMyself() {

        // No tasks loaded means no notification. When the loaded list's size no longer equals the
        // count taken at load time, the service is asked to broadcast a task change before the
        // activity closes.
        if (tasks != null && taskCount != tasks.size()) {
            dataService.taskChangeNotify(true);
        }
        finish();
    }

    /*-************************************************-*/
    // ------------------Loading tasks------------------
    /*-************************************************-*/
    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {
        @Override
        public void callback(int type, int subType, String key, Map<String, Object> extras) {
            if ( destroyed ) return;

            try {
                EdoLog.i(TAG, "!!!!!data changed:" + type);
                // Reloads only when type has at least one bit of the mask 0x1b set; other change
                // types are logged and ignored.
                boolean isTaskChanged = (type & 0x1b) != 0;

                if (isTaskChanged) loadTasks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void loadTasks() {
        // Integer.MAX_VALUE is passed as the limit, so every task of this type is requested.
        dataService.getSmartTaskByType(taskType, Integer.MAX_VALUE, null, smartTaskCallback);
    }

    IEdoSmartTaskCallback smartTaskCallback = new IEdoSmartTaskCallback() {
        @Override
        public void callback(int result, List<Task> taskList, Object conversionObject) {
            if ( destroyed ) return;

            tasks = taskList;

            // The count is taken on each load, so the comparison in finishMyself covers only
            // changes since the most recent load.
            taskCount = tasks.size();
            new LoadCardAsync(tasks, 3).execute();

        }
    };

    // ------------------------------------------
    // JS interfaces
    // ------------------------------------------
    public void JSDeleteTask(String taskId, String taskType, String pushTaskDone) {
        // Both numbers come from the page as strings; a non-numeric value throws
        // NumberFormatException and nothing is rejected.
        int iTaskType = Integer.parseInt(taskType);
        int iPushTaskDone = Integer.parseInt(pushTaskDone);
        // The card is removed from the page only if the service reports that the reject succeeded;
        // a "1" in pushTaskDone is passed as true.
        if (dataService != null && dataService.taskReject(taskId, iTaskType, iPushTaskDone == 1)) {
            String script = "edo.removeCard('" + taskId + "');";
            webView.sendJavascript(script);
        }
    }

    public void JSAcceptTask(String taskId, String taskType) {
        // A type that does not parse falls back to 0 rather than aborting the accept.
        int iTaskType = 0;
        try {
            iTaskType = Integer.parseInt(taskType);
        } catch (Exception e) {
        }

        if (dataService != null) {
            dataService.taskAccept(taskId, iTaskType, true);
        }
    }

    @Override
    protected void showProgressBar() {
        // The flag makes repeated show or dismiss calls do nothing, so the bar's visibility
        // changes only when its state actually changes.
        if(!progressShowing){
            progressBar.setVisibility(View.VISIBLE);
            progressShowing=true;
        }
    }

    @Override
    protected void dismissProgressBar() {
        if(progressShowing){
            progressBar.setVisibility(View.GONE);
            progressShowing=false;
        }
    }
}
