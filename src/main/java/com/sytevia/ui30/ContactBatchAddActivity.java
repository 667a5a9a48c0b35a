/*
 * Shows the contacts held in a task's payload as a selectable list and adds the chosen ones to the
 * device's default contacts account, or moves the task to History or deletes it. onCreate reads
 * the task id from the extras and requests the data service, passing this activity as the
 * receiver. callback then gets the service, loads the task, builds the adapter and decides whether
 * selection and the footer add button are offered. An edited contact coming back in
 * onActivityResult sets modified, and every exit path then saves the task through updateTask
 * before finishing. All clicks share a one-second lock, so a quick double tap runs a handler once.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.util.AQUtility;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.ContactBatchAddAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactBatchAddActivity extends BaseSwipeCloseActivity
        implements View.OnClickListener, IEdoDataCallback {

    /**
     * Read from the "TASK_ID" extra; used to load the task and passed on when opening
     * RecipeDetailActivity.
     */
    String taskId;

    Task task;
    ContactBatchAddAdapter adapter;

    TextView subtitleView;

    CommonTaskDetailTitle titleBar;

    EdoLoadingDialogFragment loadingDialog;

    /**
     * Set only in onActivityResult; selection changes alone never set it, so they are not saved on
     * a plain exit.
     */
    boolean modified;
    /**
     * Null until callback runs, so every method that calls it depends on the service having
     * arrived first.
     */
    IEdoDataService dataService;
    /**
     * Stays null when the task is read-only, which is why updateSelectionCount checks it before
     * changing its visibility.
     */
    View footerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_ContactBatchAdd");
        setContentView(R.layout.activity_contact_batch_add);

        // Without extras the activity finishes at once and never asks for the service.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            taskId = bundle.getString("TASK_ID");
            boolean isDialog = bundle.getBoolean("dialog");
            // The service comes back later through callback, which casts its data to
            // IEdoDataService; no task-dependent code may run before that.
            EdoApplication.getDataService(this);
            titleBar = (CommonTaskDetailTitle) findViewById(R.id.activity_contact_batch_add_commontitle);
            // In dialog mode the title bar, with its back and action buttons, is hidden, leaving
            // the system back key and flings as the ways out.
            if (isDialog) {
                ActivityUtils.makeDialog(this, this);
                titleBar.setVisibility(View.GONE);
            }
        } else {
            finish();
        }
    }

    @Override
    public void callback(int type, Object data) {
        // The service can arrive after the activity is torn down; returning here keeps it from
        // touching views of a dead screen.
        if (destroyed) {
            return;
        }
        dataService = (IEdoDataService) data;

        try {
            task = dataService.getTaskById(taskId);
            TextView titleView = (TextView) findViewById(R.id.activity_contact_batch_add_title_txt);
            titleView.setText(task.title);

            subtitleView =
                    (TextView) findViewById(R.id.activity_contact_batch_add_subtitle_txt);

            ListView listView = (ListView) findViewById(R.id.activity_contact_batch_add_list);

            // The adapter is built from the task payload, and its initial selected count is read
            // before deciding which controls to show.
            adapter = new ContactBatchAddAdapter(this, task.payload);
            titleBar.setOnClickListener(this);
            titleBar.processTopbar(task);

            int count = adapter.getSelectedCount();
            // Open and proposed tasks always get selection and the add button; a completed task
            // gets them only if at least one contact is already selected. For example, a completed
            // task with count 0 hides the select/deselect container and gets no footer.
            if (task.state == Task.TaskOpenState ||
                    task.state == Task.TaskProposedState ||
                    (task.state == Task.TaskCompletedState && count > 0)) {
                View view = getLayoutInflater().inflate(R.layout.item_contact_batch_add_footer, null);
                footerButton = view.findViewById(R.id.activity_contact_batch_add_btn);
                footerButton.setOnClickListener(this);
                adapter.setItemClickable(true);

                // The adapter reports each new selected count here, keeping the subtitle and
                // footer visibility in step with the checkboxes.
                adapter.setOnItemSelectChanged(new IEdoDataCallback() {
                    @Override
                    public void callback(int type, Object data) {
                        int count = (Integer) data;
                        updateSelectionCount(count);
                    }
                });
                listView.addFooterView(view);

                // Created only in this branch, the same one that creates the add button, so the
                // add path that shows it always has one.
                loadingDialog = EdoDialogHelper.loading();
            } else {
                findViewById(R.id.activity_contact_batch_add_select_disselect_container).setVisibility(View.GONE);
            }

            // Runs after the footer exists so its visibility already matches the starting count.
            updateSelectionCount(count);

            listView.setAdapter(adapter);

            findViewById(R.id.activity_contact_batch_add_select_all_btn)
                    .setOnClickListener(this);
            findViewById(R.id.activity_contact_batch_add_deselect_all_btn)
                    .setOnClickListener(this);
        } catch (Exception e) {
            // Any failure leaves the screen partly built, so the user is told and the screen closes.
            e.printStackTrace();
            Toast.makeText(this, "Unable to load this task.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK with data carries the edited contact as JSON; RESULT_OK without data hands
        // null to the adapter. Any other result code changes nothing. If parsing fails the error
        // is only printed, but the count is still refreshed and modified is still set.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    String contactJson = data.getStringExtra("contact");
                    ObjectMapper mapper = EdoUtilities.jsonMapper();
                    HashMap<String, Object> contactData = mapper.convertValue(
                            mapper.readTree(contactJson), new TypeReference<HashMap<String, Object>>() {
                            });

                    adapter.updateItem(contactData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                adapter.updateItem(null);
            }

            updateSelectionCount(adapter.getSelectedCount());

            modified = true;
        }
    }

    /**
     * Zero hides the add button and shows "0 Contact"; 1 gives "1 Contact"; 3 gives "3 Contacts"
     * with the button shown.
     */
    private void updateSelectionCount(int count) {
        if (count == 0) {
            if (footerButton != null) footerButton.setVisibility(View.GONE);
            subtitleView.setText("0 Contact");
        } else {
            if (footerButton != null) footerButton.setVisibility(View.VISIBLE);
            if (count == 1) {
                subtitleView.setText(String.format("%d Contact", count));
            } else {
                subtitleView.setText(String.format("%d Contacts", count));
            }
        }
    }

    /**
     * The task is written back only when an edited contact was returned; otherwise the screen just
     * closes.
     */
    private void saveAndExit() {
        if (modified) {
            dataService.updateTask(task, false, 0);
        }

        finish();
    }

    @Override
    public void onClick(View view) {

        // ignore repeated clicks until the lock is released a second later
        if (clickLocked) {
            return;
        }

        // The lock goes on before dispatch, and the release is scheduled 1000 ms later whatever
        // the handler does.
        clickLocked = true;
        AQUtility.postDelayed(clickUnlockRunnable, 1000);

        int rid = view.getId();
        if (R.id.common_task_detail_back_btn == rid) {
            saveAndExit();
        } else if (R.id.common_task_detail_btn4 == rid) {
            EdoDialogHelper.confirm(this,
                    getString(R.string.are_you_sure_to_delete_this_task),
                    new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {

                                // Edited tasks are stored through updateTask with code 2; unedited
                                // ones go through taskReject.
                                if (modified) {
                                    dataService.updateTask(task, true, 2);
                                } else {
                                    dataService
                                            .taskReject(task, true);
                                }

                                finish();
                            }
                        }
                    });
        } else if (R.id.common_task_detail_btn3 == rid) {
            EdoDialogHelper.confirm(this, "Move this card to the History view?", null,
                    new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Same split as delete: updateTask with code 6 when edited,
                                // taskComplete otherwise.
                                if (modified) {
                                    dataService.updateTask(task, true, 6);
                                } else {
                                    dataService.taskComplete(task);
                                }

                                EdoDialogHelper.toast(R.string.done);
                                finish();
                            }
                        }
                    });

        } else if (R.id.activity_contact_batch_add_deselect_all_btn == rid) {
            adapter.selectAll(false);
        } else if (R.id.activity_contact_batch_add_select_all_btn == rid) {
            adapter.selectAll(true);
        } else if (R.id.common_task_detail_btn2 == rid) {
            Intent intent = new Intent(this, RecipeDetailActivity.class);
            intent.putExtra("TASK_ID", taskId);
            intent.putExtra("TASK_TYPE", task.taskType);
            startActivity(intent);
        } else if (R.id.activity_contact_batch_add_btn == rid) {
            final List<Map<String, Object>> contacts = adapter.getSelectedItems();
            // With nothing selected, a completed task only gets an alert; any other task is
            // offered a move to History instead.
            if (contacts.size() == 0) {
                if (task.state == Task.TaskCompletedState) {
                    EdoDialogHelper.alert(this, "Oops!", "You have not selected any contacts to add.");
                } else {
                    EdoDialogHelper.confirm(this, "Oops!", "You have not selected any contacts to add. Tap [Cancel] to select contacts to add or tap [History] to move this task to History",
                            "History", "Cancel", new SimpleFragmentDialogCallback() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        if (modified) {
                                            dataService.updateTask(task, true, 6);
                                        } else {
                                            dataService.taskComplete(task);
                                        }

                                        EdoDialogHelper.toast(R.string.done);
                                        finish();
                                    }
                                }
                            });
                }
            } else {
                // Disabled because the add runs longer than the one-second click lock; the button
                // is never enabled again because the activity finishes.
                view.setEnabled(false);

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Runs off the main thread; each selected map gets "added" set to true
                        // before it is written to the default account.
                        Account account = EdoContactHelper.getDefaultAccount();
                        for (Map<String, Object> contact : contacts) {
                            contact.put("added", true);
                            EdoContactHelper.addDataToContact(contact, account);
                        }

                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        loadingDialog.show(getSupportFragmentManager(), "loading");
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        loadingDialog.dismiss();
                        // Runs on the main thread after every contact is written; the task is
                        // always updated with code 6 here, edited or not.
                        dataService.updateTask(task, true, 6);
                        EdoDialogHelper.toast(R.string.done);
                        finish();
                    }
                }.execute();

                // Logged right after the background work starts, not after it finishes.
                EdoReporting.logEventForTaskType("3_Dic", task.taskType);
            }

        } else if (R.id.common_task_detail_tip_btn == rid && task != null) {
            // Needs the loaded task to build the intent; the stack above the target is cleared and
            // this screen closes.
            Intent intent = ActivityUtils.getIntent(ContactBatchAddActivity.this, task);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A rightward fling counts when speed exceeds 500, horizontal travel exceeds 100 and
        // vertical drift stays under 100. For example, moving from x=50 to x=200 with 40 of
        // vertical drift at 800 saves and exits. Every fling is consumed by returning true.
        if (velocityX > 500 && (e2.getX() - e1.getX()) > 100
                && Math.abs(e2.getY() - e1.getY()) < 100) {
            EdoLog.d(TAG, "fling");
            saveAndExit();
        }
        return true;
    }

}
