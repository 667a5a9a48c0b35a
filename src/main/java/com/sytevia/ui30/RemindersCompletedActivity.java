/*
 * Shows the user's completed reminders from the data service and lets them be opened, undone,
 * completed again or deleted. The service arrives through callback(int,Object), which shows a
 * loading dialog and requests the completed list. Each reply replaces the adapter data, and each
 * return to the screen after the first reloads it. Swipes call the service and move or remove the
 * row in the adapter's list at once, while onMove tints the row during the drag.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.EdoSwipeListView;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoSmartTaskCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ReminderAdapter;
import com.sytevia.ui30.adapter.ReminderPlaceHolder;
import com.sytevia.utils.EdoLog;

import java.util.List;

public class RemindersCompletedActivity extends BaseActivity implements  SwipeFrameLayout.OnSwipeCallback, IEdoDataCallback, Runnable {
    public final static String TAG = RemindersCompletedActivity.class.getSimpleName();

    IEdoDataService dataService;
    List<Task> tasks;
    EdoSwipeListView listView;
    ReminderAdapter adapter;
    EdoLoadingDialogFragment loadingDialog;
    /**
     * Marks that the first onResume after creation has passed.
     */
    boolean resumed;

    int titleBgColor;
    int grayColor;
    int redColor;
    int greenColor;
    boolean clickLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders_completed);
        listView = (EdoSwipeListView) findViewById(R.id.activity_reminders_completed_list);
        listView.setDividerHeight(AQUtility.dip2pixel(this, 1));

        adapter = new ReminderAdapter(this, this);
        listView.setAdapter(adapter);
        loadingDialog = EdoDialogHelper.loading();
        titleBgColor = getResources().getColor(R.color.edo_bg_gray_title);
        grayColor = getResources().getColor(R.color.edo_gray);
        redColor = getResources().getColor(R.color.edo_red1);
        greenColor = getResources().getColor(R.color.edo_green);

        EdoApplication.getDataService(this);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only sets the flag, because the first load is started by
        // callback(int,Object). Each later resume reloads if the service has arrived.
        if (!resumed){
            resumed = true;
            return;
        }
        if (dataService != null){
            dataService.getCompletedReminders(completedCallback);
        }
    }

    @Override
    public void run() {
        clickLocked = false;
    }

    @Override
    public void callback(int serviceId, Object obj) {
        // The destroyed check drops a service that arrives after the screen has closed.
        if (!destroyed){
            dataService = (IEdoDataService)obj;
            loadingDialog.show(getSupportFragmentManager(), "loading");
            dataService.getCompletedReminders(completedCallback);
        }
    }

    IEdoSmartTaskCallback completedCallback = new IEdoSmartTaskCallback() {


        @Override
        public void callback(int result, List<Task> tasks, Object extraInfo) {
            // The result code is only logged, and the reply replaces the whole list whatever its
            // value.
            EdoLog.d(TAG, "getSmartTaskByType callback result=" + result);
            if (!destroyed){
                loadingDialog.dismiss();
                RemindersCompletedActivity.this.tasks = tasks;
                adapter.setData(tasks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onClick(SwipeFrameLayout frameLayout) {
        // Same one-second tap lock as the open list, released by run().
        if (clickLocked){
            return;
        }
        clickLocked = true;
        AQUtility.postDelayed(this, 1000);

        int position = (Integer) frameLayout.getTag(R.id.position);
        List<Task> dataList = adapter.getData();
        if (position < dataList.size()){
            Task task = dataList.get(position);
            // Only real tasks, with a positive type, open the detail screen.
            if (task.taskType > 0){
                Intent intent = new Intent(this, TaskDetailActivity.class);
                intent.putExtra("TASK_ID", task.taskId);
                intent.putExtra("TASK_TYPE", task.taskType);                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onSwipe(SwipeFrameLayout frameLayout, boolean toRight) {
        int position = (Integer) frameLayout.getTag(R.id.position);
        Task task;
        List<Task> dataList = adapter.getData();

        // The row is removed before branching, so the row for a stale position is skipped.
        if (dataList.size() > position){
            task = dataList.remove(position);
        }else{
            return;
        }

        if (toRight){
            // A right swipe toggles the task through the service and puts it back with
            // insertTaskSorted; a left swipe rejects it and leaves it out.
            if (task.state == Task.TaskCompletedState){
                dataService.taskUndoIt(task);
                insertTaskSorted(task);
            }else{
                dataService.taskComplete(task);
                insertTaskSorted(task);
            }
        }else{
            dataService.taskReject(task, true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickBack(SwipeFrameLayout frameLayout) {

    }

    @Override
    public void onMove(SwipeFrameLayout frameLayout, boolean toRight, float progress) {
        int position = (Integer) frameLayout.getTag(R.id.position);
        List<Task> dataList = adapter.getData();

        if (dataList.size() <= position){
            return;
        }

        ReminderPlaceHolder placeHolder = (ReminderPlaceHolder)frameLayout.getTag();
        Task task = dataList.get(position);
        int targetColor;
        // Right swipes tint gray to undo a completed task and green to complete an open one. Left
        // swipes tint red.
        if (toRight){
            if (task.state ==Task.TaskCompletedState){
                targetColor = grayColor;
            }else{
                targetColor = greenColor;
            }
        }else{
            targetColor = redColor;
        }

        float percent;
        // Half the progress is applied until progress reaches 1, as in the open-reminders screen.
        if (progress < 1)
            percent = progress / 2.0f ;
        else
            percent = 1;


        int r = (int)(Color.red(titleBgColor) + (Color.red(targetColor)-Color.red(titleBgColor))* percent);
        int g = (int)(Color.green(titleBgColor) + (Color.green(targetColor)-Color.green(titleBgColor))* percent);
        int b = (int)(Color.blue(titleBgColor) + (Color.blue(targetColor)-Color.blue(titleBgColor))* percent);

        placeHolder.viewBack.setBackgroundColor(Color.rgb(r,g,b));
    }

    private void insertTaskSorted(Task task) {
        // Inserts before the first real task with a later scheduledDate and passes over rows whose
        // type is not positive. Example: with dates 3, 8, 12, a task dated 10 goes in at index 2,
        // and one dated 15 is appended.
        List<Task> dataList = adapter.getData();


        // insert before the first task scheduled later
        int size = dataList.size();
        int insertPointer = 0;
        while (insertPointer < size){
            Task t = dataList.get(insertPointer);
            if (t.taskType>0 && t.scheduledDate > task.scheduledDate){
                break;
            }
            insertPointer ++;
        }

        dataList.add(insertPointer, task);
    }
}
