/*
 * Shows the user's open reminders from a data service and lets each row be opened, completed,
 * undone or deleted with a tap or swipe. The service arrives later through callback(int,Object),
 * which sends two requests at once. tasksCallback puts an add row and, until dismissed, a tutorial
 * hint row at the head of the open-task list, and completedCallback records how many reminders are
 * completed. Only when both have answered does refreshList give the list to the adapter and update
 * the footer, and every data-change event sends both requests again. Swipes edit the adapter's
 * list in place, call the service and adjust completedCount locally, while onMove tints the row as
 * the finger moves.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.services.IEdoSmartTaskCallback;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ReminderAdapter;
import com.sytevia.ui30.adapter.ReminderPlaceHolder;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemindersActivity extends BaseActivity implements View.OnClickListener, SwipeFrameLayout.OnSwipeCallback, IEdoDataCallback, Runnable {
    public final static String TAG = RemindersActivity.class.getSimpleName();


    /**
     * Null until callback(int,Object) delivers the service; onDestroy checks it before
     * disconnecting.
     */
    IEdoDataService dataService;
    ListView listView;
    ReminderAdapter adapter;
    /**
     * The list from the last tasksCallback reply with its placeholder rows at the head;
     * refreshList passes it to the adapter and updateFooter compares its size.
     */
    List<Task> tasks;
    EdoLoadingDialogFragment loadingDialog;
    /**
     * Footer count, set from the size of the completedCallback reply and then moved up or down by
     * one on each local complete, undo or delete of a completed row.
     */
    int completedCount;

    TextView footerTitle;
    View footerView;
    View logoView;
    /**
     * Counts list replies returned, less two for each reload issued after the first pair. Only
     * the reply that brings it to 2 calls refreshList, so the list and the footer count are
     * applied together.
     */
    int pendingCallbacks;
    /**
     * Set by either click handler and cleared by run() one second later, so further taps in that
     * second are ignored.
     */
    boolean clickLocked;

    int titleBgColor;
    int grayColor;
    int redColor;
    int greenColor;
    /**
     * Indexed directly by reminderState whenever the hint row is built or advanced.
     */
    final String[] hints = {"Swipe right to complete", "Swipe right to undo", "Swipe left to delete"};
    /**
     * Tutorial step, read from the "reminder_state" preference in onCreate and written back each
     * time onSwipe changes it.
     */
    int reminderState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders);
        listView = (ListView) findViewById(R.id.activity_reminders_list);
        listView.setDividerHeight(AQUtility.dip2pixel(this, 1));
        listView.setFooterDividersEnabled(false);

        // Inflated without a parent and kept hidden until updateFooter sees a nonzero
        // completedCount.
        footerView = getLayoutInflater().inflate(R.layout.item_reminder_footer, null);
        footerView.setVisibility(View.GONE);
        footerTitle = (TextView)footerView.findViewById(R.id.item_reminder_footer_title);
        footerTitle.setOnClickListener(this);
        listView.addFooterView(footerView);

        // Shown by updateFooter only when the list holds nothing but placeholder rows.
        logoView = findViewById(R.id.activity_reminders_footer_logo);
        logoView.setVisibility(View.GONE);

        adapter = new ReminderAdapter(this, this);
        listView.setAdapter(adapter);
        loadingDialog = EdoDialogHelper.loading();
        // A missing or empty preference leaves the step at its default of 0.
        String stateStr = EdoUtilities.getPref("reminder_state");
        if (!TextUtils.isEmpty(stateStr)){
            reminderState = Integer.parseInt(stateStr);
       }
        titleBgColor = getResources().getColor(R.color.edo_bg_gray_title);
        grayColor = getResources().getColor(R.color.edo_gray);
        greenColor = getResources().getColor(R.color.edo_green);
        redColor = getResources().getColor(R.color.edo_red1);
        // The service is not returned here; loading starts when it reaches callback(int,Object).
        EdoApplication.getDataService(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataService != null){
            // Removes the listener registered in callback with the same id 1.
            dataService.disconnect(dataChangedListener, 1);
        }
    }

    @Override
    public void callback(int serviceId, Object obj) {
        if (!destroyed){
            dataService = (IEdoDataService)obj;
            loadingDialog.show(getSupportFragmentManager(),"loading");
            // Reset before the first pair of requests, so their two replies count to 1 and 2 and
            // the second one refreshes.
            pendingCallbacks = 0;
            dataService.getReminderTasks(tasksCallback);
            dataService.getCompletedReminders(completedCallback);
            // Starts listening after the first requests are sent; each later change event sends
            // another pair.
            dataService.listen(dataChangedListener, 1);
        }
    }

    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {
        @Override
        public void callback(int dataChangedType, int changeType, String dataId, Map<String, Object> data) {
            if (!destroyed){
                try{
                    EdoLog.i(TAG, "!!!!!data changed:" + dataChangedType);
                    // Type 16 changes do not reload; any other type reloads both lists and lowers
                    // the counter by one pair, so only the last outstanding reply refreshes.
                    if (dataChangedType != 16){
                        // Example: after the first load the counter is 2; one change drops it to
                        // 0, and its two replies raise it to 1 and then 2, refreshing once. Two
                        // changes before any reply give -2, so only the fourth reply reaches 2.
                        pendingCallbacks -= 2;
                        dataService.getReminderTasks(tasksCallback);
                        dataService.getCompletedReminders(completedCallback);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void run() {
        // Posted by both click handlers with a one-second delay; releases the tap lock.
        clickLocked = false;
    }

    /**
     * Callback when the completed tasks return
     */
    IEdoSmartTaskCallback completedCallback = new IEdoSmartTaskCallback() {
        @Override
        public void callback(int result, List<Task> tasks, Object extraInfo) {
            if(destroyed){
                return;
            }
            // A null and an empty reply both give a count of zero.
            if (tasks==null || tasks.size()==0){
                completedCount = 0;
            }else{
                completedCount = tasks.size();
            }
            pendingCallbacks ++ ;
            if (pendingCallbacks == 2){
                refreshList();
            }
        }
    };

    /**
     * Callback when tasks return
     */
    IEdoSmartTaskCallback tasksCallback = new IEdoSmartTaskCallback() {
        @Override
        public void callback(int result, List<Task> tasks, Object extraInfo) {
            if(destroyed){
                return;
            }
            // The hint row is added first and the add row second, so the add row ends up at index
            // 0 and the hint row at index 1.
            if (reminderState != ReminderAdapter.TASK_SWIPE_STEP_FINISHED){
                Task task = new Task();
                task.taskType = ReminderAdapter.TASK_TYPE_GUIDE;
                task.title = hints[reminderState]; // give a hint
                task.payload = new HashMap<>();
                // The step stored in the payload lets onMove pick this row's swipe tint.
                task.payload.put("step", reminderState);
                // The reply list is changed in place, so it has to be non-null and modifiable.
                tasks.add(0, task);
            }

            Task task = new Task();
            task.taskType = ReminderAdapter.TASK_TYPE_ADD_REMINDER;
            task.title = "Add a Reminder";
            tasks.add(0,task);

            RemindersActivity.this.tasks = tasks;

            pendingCallbacks ++ ;
            if (pendingCallbacks == 2){
                refreshList();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The lock is taken before the id is checked, so a tap on any view blocks taps for a
        // second.
        if (!clickLocked){
            clickLocked = true;
            AQUtility.postDelayed(this, 1000);
        }else{
            return;
        }
        int id = v.getId();
        if (id == R.id.common_title_right_img){

            Intent intent = new Intent(this, ReminderAddActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            overridePendingTransition(0,0);

        }else if (id == R.id.item_reminder_footer_title){
            Intent intent = new Intent(this, RemindersCompletedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(SwipeFrameLayout frameLayout) {
        if (clickLocked){
            return;
        }
        clickLocked = true;
        AQUtility.postDelayed(this, 1000);
        // The row's adapter position is stored as a tag under R.id.position, and the bounds check
        // skips positions beyond the current list.
        int position = (Integer) frameLayout.getTag(R.id.position);

        List<Task> dataList = adapter.getData();
        if (position < dataList.size()){
            Task task = dataList.get(position);
            // Real tasks have a positive taskType and open the detail screen. Placeholder rows are
            // matched by their constants below, so tapping the hint row does nothing.
            if (task.taskType > 0){
                Intent intent = new Intent(this, TaskDetailActivity.class);
                intent.putExtra("TASK_ID", task.taskId);
                intent.putExtra("TASK_TYPE", task.taskType);                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }else if (task.taskType == ReminderAdapter.TASK_TYPE_ADD_REMINDER){

                Intent intent = new Intent(this, ReminderAddActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(0,0);
            }else if (task.taskType == ReminderAdapter.TASK_TYPE_COMPLETED_REMINDERS){
                Intent intent = new Intent(this, RemindersCompletedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClickBack(SwipeFrameLayout frameLayout) {

    }

    @Override
    public void onSwipe(SwipeFrameLayout frameLayout, boolean toRight) {
        int position = (Integer) frameLayout.getTag(R.id.position);
        Task task;
        List<Task> dataList = adapter.getData();

        if (dataList.size() <= position){
            return;
        }

        if (toRight){
            task = dataList.get(position);

            // A right swipe on the hint row advances the tutorial: STEP0 becomes STEP1, and after
            // that STEP1 and STEP2 swap on each further swipe. The new step goes into the row's
            // payload, its title and the preference.
            if (task.taskType == ReminderAdapter.TASK_TYPE_GUIDE){
                if (reminderState == ReminderAdapter.TASK_SWIPE_STEP0){
                    reminderState = ReminderAdapter.TASK_SWIPE_STEP1;
                }else if (reminderState == ReminderAdapter.TASK_SWIPE_STEP1){
                    reminderState = ReminderAdapter.TASK_SWIPE_STEP2;
                }else if(reminderState == ReminderAdapter.TASK_SWIPE_STEP2){
                    reminderState = ReminderAdapter.TASK_SWIPE_STEP1;
                }
                task.payload.put("step", reminderState);
                task.title = hints[reminderState];
                EdoUtilities.setPref("reminder_state", String.valueOf(reminderState));
            }else{
                // A real task toggles state. The service call goes out, the count moves by one,
                // and the row is taken out and put back by insertTaskSorted, without waiting for a
                // reload.
                if (task.state == Task.TaskCompletedState) {
                    dataService.taskUndoIt(task);
                    completedCount--;
                    dataList.remove(position);
                    insertTaskSorted(task);
                    updateFooter();
                }else {
                    dataService.taskComplete(task);
                    completedCount++;
                    dataList.remove(position);
                    insertTaskSorted(task);
                    updateFooter();
                }
            }
            adapter.notifyDataSetChanged();
        }else{
            // A left swipe always removes the row. Removing the hint row ends the tutorial for
            // good, a real task is rejected through the service, and the add row is only removed
            // locally.
            task  = dataList.remove(position);
            if (task.taskType == ReminderAdapter.TASK_TYPE_GUIDE){
                reminderState = ReminderAdapter.TASK_SWIPE_STEP_FINISHED;
                EdoUtilities.setPref("reminder_state", String.valueOf(reminderState));
            }else if (task.taskType > 0){
                if (task.state == Task.TaskCompletedState){
                    completedCount--;
                    updateFooter();
                }
                dataService.taskReject(task, true);
            }

            adapter.notifyDataSetChanged();
        }

        // Returns the swiped view to its resting colour and shows Cancel for a completed task,
        // Complete otherwise.
        ReminderPlaceHolder placeHolder = (ReminderPlaceHolder)frameLayout.getTag();
        placeHolder.viewBack.setBackgroundColor(titleBgColor);
        placeHolder.btnRemove.setVisibility(View.VISIBLE);
        if (task.state == Task.TaskCompletedState){
            placeHolder.btnComplete.setVisibility(View.GONE);
            placeHolder.btnCancel.setVisibility(View.VISIBLE);
        }else{
            placeHolder.btnCancel.setVisibility(View.GONE);
            placeHolder.btnComplete.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans from the head for the first completed real task with a later scheduledDate, or the
     * completed-reminders entry, and inserts there, appending if neither is found. Open rows are
     * always passed over. Example: in [add, hint, open A, done B date 5, done C date 9], a task
     * dated 7 stops at C and lands at index 4, between B and C.
     */
    private void insertTaskSorted(Task task) {
        List<Task> dataList = adapter.getData();


        // insert before the first completed task scheduled later, or before the completed entry
        int size = dataList.size();
        int insertPointer = 0;
        while (insertPointer < size){
            Task t = dataList.get(insertPointer);
            if (t.taskType>0 && t.state == Task.TaskCompletedState && t.scheduledDate > task.scheduledDate){
                break;
            }
            if (t.taskType == ReminderAdapter.TASK_TYPE_COMPLETED_REMINDERS){
                break;
            }
            insertPointer ++;
        }

        dataList.add(insertPointer, task);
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
        // Right swipes tint gray for a completed task or for the hint row at STEP1, whose text is
        // the undo hint, and green otherwise. Left swipes always tint red.
        if (toRight){
            if (task.state == Task.TaskCompletedState){
                targetColor = grayColor;
            }else{
                if (task.taskType==ReminderAdapter.TASK_TYPE_GUIDE){
                    Integer step = (Integer)task.payload.get("step");
                    if (step==null || step!=ReminderAdapter.TASK_SWIPE_STEP1){
                        targetColor = greenColor;
                    }else{
                        targetColor = grayColor;
                    }
                }else{
                        targetColor = greenColor;
                }
            }
        }else{
            targetColor = redColor;
        }

        float percent;
        // Below full progress only half of it is applied, so the tint reaches just under halfway
        // and then jumps to the full colour at progress 1. Example: progress 0.5 gives percent
        // 0.25, and a channel going from 200 to 0 lands at 150.
        if (progress < 1)
            percent = progress / 2.0f ;
        else
            percent = 1;


        // Each channel is blended on its own, in a straight line from the title background toward
        // the target.
        int r = (int)(Color.red(titleBgColor) + (Color.red(targetColor)-Color.red(titleBgColor))* percent);
        int g = (int)(Color.green(titleBgColor) + (Color.green(targetColor)-Color.green(titleBgColor))* percent);
        int b = (int)(Color.blue(titleBgColor) + (Color.blue(targetColor)-Color.blue(titleBgColor))* percent);

        placeHolder.viewBack.setBackgroundColor(Color.rgb(r,g,b));

    }

    void updateFooter(){
        // Zero completed hides the footer link to the completed screen.
        if (completedCount == 0){
            footerView.setVisibility(View.GONE);
        }else{
            footerView.setVisibility(View.VISIBLE);
            footerTitle.setText(completedCount + " Completed");

        }
        // the list holds only the placeholder entries (add row, plus hint row unless dismissed)
        int ruleLength = 2;
        if (reminderState == ReminderAdapter.TASK_SWIPE_STEP_FINISHED){
            ruleLength = 1;
        }

        // The logo appears only when the list size equals the placeholder count, meaning there are
        // no real reminders. Example: with the tutorial dismissed, only the add row is left, so
        // the size is 1.
        if (tasks == null || tasks.size() != ruleLength){
            logoView.setVisibility(View.GONE);
        }else{
            logoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Make sure we have done with pending callback before refresh the list
     */
    private void refreshList(){
        loadingDialog.dismiss();
        updateFooter();

        // The adapter's positions include the placeholder rows, so swipe and tap positions index
        // this combined list.
        adapter.setData(tasks);
        adapter.notifyDataSetChanged();
    }

}
