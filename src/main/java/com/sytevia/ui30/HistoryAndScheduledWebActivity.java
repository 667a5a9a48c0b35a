/*
 * Shows either the scheduled or the completed task list as cards inside an embedded web page,
 * choosing the list from the integer extra "type". onCreate loads the cards page and asks the
 * application for the data service. When the service arrives through callback, the activity
 * subscribes to data changes and fetches the task list for its mode. Each fetch, and each matching
 * change notification, runs loadTasks, whose result callbacks hand the tasks to an async card
 * loader. The page can call JSDeleteTask to reject a task and drop its card, and lifecycle events
 * are forwarded to the web host.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import java.util.List;
import java.util.Map;

public class HistoryAndScheduledWebActivity extends BaseActivityWithCardJS implements
        View.OnClickListener, IEdoDataCallback {

    /**
     * Mode defaults to scheduled when the extra is missing, while any other value from the extra
     * is kept as is. For example, 7 gives the History title and makes loadTasks log an error
     * instead of fetching.
     */
    public static final int MODE_SCHEDULED = 0;
    public static final int MODE_HISTORY = 1;
    int mode = MODE_SCHEDULED;

    IEdoDataService dataService;
    ProgressBar progressBar;

    ViewGroup webContainer;

    /**
     * Tracks the bar's state so that show and dismiss change visibility only on a real transition,
     * which makes repeated calls harmless.
     */
    private boolean progressBarShowing = false;

    boolean firstLoad = true;

    /**
     * Relative path that EdoWebdoEngine.getUrl turns into the full page URL in onCreate.
     */
    final String cardsUrl = "/html/cards.html#/cards";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_and_schedule_web);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("type")) {
            mode = bundle.getInt("type");
        }
        CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_history_and_scheduled_title);
        if (mode == MODE_SCHEDULED) {
            commonTitle.setTitle("Scheduled");
        } else {
            commonTitle.setTitle("History");
        }
        progressBar = (ProgressBar) findViewById(R.id.activity_smart_task_progressBar1);
        // Shown before the page loads, and loadTasks shows it again for each fetch.
        showProgressBar();

        webHost = new CardWebHost(this);
        webContainer = (ViewGroup) findViewById(R.id.activity_history_and_scheduled_web_container);

        String url = EdoWebdoEngine.getUrl(cardsUrl);
        webView = new EdoWebView(this);
        webView.attachWebview(webHost, webContainer);
        EdoLog.d("HistoryAndScheduled", "Load:" + url);

        webView.loadUrl(url);
        webHost.onCreate();

        // The activity passes itself as the callback, so the service is delivered to callback,
        // where tasks are loaded for the first time.
        EdoApplication.getDataService(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EdoLog.w("HistoryAndScheduled", "onLowMemory");
        EdoReporting.logEvent("HistoryAndScheduledActivity.onLowMemory");
    }

    @Override
    public void callback(int result, Object data) {
        // Skipped once the activity is destroyed, so a late service delivery neither registers a
        // listener nor starts a fetch. The mask 11 given to listen is the same one that disconnect
        // uses in onDestroy.
        if (!destroyed) {
            dataService = (IEdoDataService) data;
            dataService.listen(dataChangedListener, 11);
            onDataServiceReady();
            loadTasks();
        }
    }

    private void onDataServiceReady() {

    }

    @Override
    protected void onStart() {
        super.onStart();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the service never arrived, in which case no listener was registered and
        // nothing needs disconnecting.
        if (dataService != null) {
            dataService.disconnect(dataChangedListener, 11);
        }
        webHost.onDestory();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * loads the tasks assigned to this activity and passes them to the webview
     */
    void loadTasks() {
        // Needs dataService to be set. Both callers, callback and the change listener, run only
        // after callback has assigned it.
        if (mode == MODE_HISTORY) {
            showProgressBar();
            dataService.getCompletedTask(completedTaskCallback);
        } else if (mode == MODE_SCHEDULED) {
            showProgressBar();
            dataService.getScheduledTask(scheduledTaskCallback);
        } else {
            EdoLog.e("HistoryAndScheduled", "error mode:" + mode);
        }
    }

    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {

        @Override
        public void callback(int type, int subtype, String msgStr, Map<String, Object> extras) {
            EdoLog.i("HistoryAndScheduled", "!!!!!data changed:" + type);
            if (!destroyed) {
                // Any bit shared with 11 (binary 1011) triggers a reload. Type 2 gives 2 & 11 = 2
                // and reloads, while type 4 gives 4 & 11 = 0 and is ignored.
                if ((type & 11) != 0) {
                    loadTasks();
                }
            }
        }

    };

    IEdoDataCallback completedTaskCallback = new IEdoDataCallback() {


        @Override
        public void callback(int result, Object data) {
            List<Task> cards = (List<Task>) data;
            // Results are applied only if the current mode still matches the list that was
            // requested.
            if (mode == MODE_HISTORY) {
                loadCards(cards);
            }
        }

    };

    IEdoDataCallback scheduledTaskCallback = new IEdoDataCallback() {


        @Override
        public void callback(int result, Object data) {
            List<Task> cards = (List<Task>) data;
            if (mode == MODE_SCHEDULED) {
                loadCards(cards);
            }
        }

    };

    public void showEmptyView(boolean isEmpty) {
    }

    private void loadCards(List<Task> cards) {
        // The loader gets 5 for scheduled cards and 2 for every other mode, and the same value
        // comes back from the page as dataFromStr in JSDeleteTask.
        int dataFrom = 5;
        if (mode != MODE_SCHEDULED) {
            dataFrom = 2;
        }
        LoadCardAsync task = new LoadCardAsync(cards, dataFrom);
        task.execute();
    }

    public void JSDeleteTask(String taskId, String dataFromStr, String needUndoRow) {
        // Both strings must be numeric, or parseInt throws NumberFormatException. Only a
        // needUndoRow of 1 asks for undo. The card is removed from the page only when the reject
        // succeeds, so without a service it stays.
        int dataFrom = Integer.parseInt(dataFromStr);
        int needUndo = Integer.parseInt(needUndoRow);
        boolean success = dataService != null && dataService.taskReject(taskId, dataFrom, needUndo == 1);
        if (success) {
            String jScript = String.format("edo.removeCard('%s');", taskId);
            webView.sendJavascript(jScript);
        }
    }


    @Override
    protected void showProgressBar() {
        if (!progressBarShowing) {
            progressBar.setVisibility(View.VISIBLE);
            progressBarShowing = true;
        }
    }

    @Override
    protected void dismissProgressBar() {
        if (progressBarShowing) {
            progressBar.setVisibility(View.GONE);
            progressBarShowing = false;
        }
    }




}
