/*
 * Shows one duplicate-contact task and lets the user merge the selected duplicate groups. onCreate
 * reads TASK_ID and requests the data service, then callback loads the task and its "duplicates"
 * payload into the list. For open or proposed tasks, the list is made checkable and gets a footer
 * with a merge button. Merging runs MergeSelectedTask, which merges the selected groups in the
 * background and records the unselected ones as excluded. It then runs the task's action through
 * EdoDoHelper. On success MergeAllTask builds a fresh composite merge task that replaces the one
 * shown, or the screen closes if discovery finds nothing. The title bar buttons share, open the
 * recipe, move the card to history, or delete it.
 */
package com.sytevia.ui30;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.contact.EdoContactDiscovery;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.DuplicateContactsAdapter;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.QuickActionsHelper;
import com.sytevia.webengine40.EdoDoHelper;
import com.sytevia.webengine40.EdoWebHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateContactPremiumActivity extends BaseSwipeCloseActivity implements View.OnClickListener, IEdoDataCallback {

	String taskId;
	Task task;
	IEdoDataService dataService;
	CommonTaskDetailTitle titleBar;
	DuplicateContactsAdapter adapter;
	EdoLoadingDialogFragment loadingDialog;
	ArrayList<Map<String, Object>> duplicates;
	Button mergeButton;
	TextView titleText;
	/**
	 * Set on the first merge press, before the user answers the dialog, so every later press
	 * merges without asking again, even if the first dialog was declined.
	 */
	boolean confirmed;

	int duplicateCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EdoReporting.logEvent("S_DuplicateContactPremium");
		setContentView(R.layout.activity_duplicate_contact_premium);
		Bundle extra = getIntent().getExtras();
		// Without extras the activity closes at once and never requests the service.
		if (extra != null) {
			taskId = extra.getString("TASK_ID");
			EdoApplication.getDataService(this);
			titleBar = (CommonTaskDetailTitle) findViewById(R.id.activity_duplicate_contact_premium_title);
			// The "dialog" extra shows the activity as a dialog and hides the title bar.
			boolean dialog = extra.getBoolean("dialog");
			if (dialog) {
				ActivityUtils.makeDialog(this, this);
				titleBar.setVisibility(View.GONE);
			}
		} else {
			finish();
		}
	}

	@Override
	public void callback(int type, Object data) {
		if (destroyed) {
			return;
		}

		dataService = (IEdoDataService) data;
		task = dataService.getTaskById(taskId);
		// Any failure here is only printed, for example a task without a "duplicates" list, and
		// the screen is then left partly built.
		try {
			titleBar.setOnClickListener(this);
			titleBar.processTopbar(task);
			duplicates = (ArrayList<Map<String, Object>>) task.payload.get("duplicates");
			duplicateCount = duplicates.size();
			titleText = (TextView) findViewById(R.id.activity_duplicate_contact_premium_title_txt);
			// The singular form covers 0 and 1: 3 groups gives "Merge 3 Contacts", 1 gives "Merge
			// 1 Contact".
			if (duplicateCount > 1) {
				titleText.setText(String.format("Merge %d Contacts", duplicateCount));
			} else {
				titleText.setText(String.format("Merge %d Contact", duplicateCount));
			}
			ListView contactsList = (ListView) findViewById(R.id.activity_duplicate_contact_premium_list);
			adapter = new DuplicateContactsAdapter(this, task.payload);
			// Only open or proposed tasks can be edited. Otherwise mergeButton and loadingDialog
			// stay null and the select controls are hidden.
			if (task.state != Task.TaskOpenState && task.state != Task.TaskProposedState) {
				findViewById(R.id.activity_duplicate_contact_premium_select_disselect_container).setVisibility(View.GONE);
			} else {
				adapter.setItemCheckable(true);
				// The adapter reports the new selection count as an Integer, and the title follows
				// it with the same plural rule.
				adapter.setOnItemSelectChanged(new IEdoDataCallback() {
					@Override
					public void callback(int type, Object data) {
						if (data != null && data instanceof Integer) {
							if ((Integer) data > 1) {
								titleText.setText(String.format("Merge %d Contacts", data));
							} else {
								titleText.setText(String.format("Merge %d Contact", data));

							}
						}
					}
				});
				LinearLayout footerContainer = new LinearLayout(this);
				footerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				footerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				footerContainer.setOrientation(LinearLayout.VERTICAL);

				LinearLayout.LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				TextView hintText = new TextView(this);
				hintText.setText("Deselected contacts from this list will not be shown again. To merge them at a later time, go to the preferences for this feature in the Do Its page");
				hintText.setGravity(Gravity.CENTER_HORIZONTAL);
				int padding = (int) getResources().getDimension(R.dimen.margin_s_x);
				hintText.setPadding(padding, padding, padding, padding);
				hintText.setLayoutParams(textParams);

				LinearLayout.LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) getResources().getDimension(R.dimen.button_h));
				int buttonMargin = AQUtility.dip2pixel(this, 15);
				buttonParams.setMargins(0, buttonMargin, 0, buttonMargin);
				mergeButton = new Button(this);
				mergeButton.setLayoutParams(buttonParams);
				mergeButton.setMinimumWidth(AQUtility.dip2pixel(this, 180));
				mergeButton.setText("Merge Contacts");
				mergeButton.setBackgroundResource(R.drawable.edo_button_wide);
				mergeButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				mergeButton.setTextColor(Color.BLACK);
				mergeButton.setOnClickListener(this);

				footerContainer.addView(hintText);
				footerContainer.addView(mergeButton);

				contactsList.addFooterView(footerContainer);

				// The loading dialog is built here as not cancelable, so a merge cannot be
				// interrupted from the dialog. MergeSelectedTask depends on this instance.
				loadingDialog = EdoDialogHelper.loading();
				loadingDialog.setCancelable(false);
			}
			contactsList.setAdapter(adapter);

			findViewById(R.id.activity_duplicate_contact_premium_select_all_btn).setOnClickListener(this);
			findViewById(R.id.activity_duplicate_contact_premium_deselect_all_btn).setOnClickListener(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The button is created in code without an id, so it is matched by reference instead of
		// through the id switch.
		if (v == mergeButton) {
			// With nothing selected, a positive answer still runs the merge. It then merges
			// nothing and records every group as excluded. The early return also skips the event
			// logged below.
			if (adapter.getSelectedItems().isEmpty()) {
				EdoDialogHelper.confirm(this, "Oops", getString(R.string.no_contact_selected), new SimpleFragmentDialogCallback() {
					@Override
					public void onClick(DialogInterface dialog, int buttonType) {
						if (buttonType == DialogInterface.BUTTON_POSITIVE) {
							new MergeSelectedTask().execute();
						}
					}
				});
				return;
			}
			if (confirmed) {
				new MergeSelectedTask().execute();
			} else {
				confirmed = true;
				EdoDialogHelper.confirm(this, R.string.are_you_sure_to_merge_all_contacts, new SimpleFragmentDialogCallback() {
					@Override
					public void onClick(DialogInterface dialog, int buttonType) {
						if (buttonType == DialogInterface.BUTTON_POSITIVE) {
							new MergeSelectedTask().execute();
						}
					}
				});
			}
			// Logged on each press with a non-empty selection, whether or not the dialog is
			// answered.
			EdoReporting.logEventForTaskType("3_Dic", task.taskType);
		} else if (id == R.id.common_task_detail_back_btn) {
			finish();
		} else if (id == R.id.common_task_detail_btn1) {
			QuickActionsHelper.share(this, task.getShareContent(null), null);
		} else if (id == R.id.common_task_detail_btn2) {
			Intent intent = new Intent(this, RecipeDetailActivity.class);
			intent.putExtra("TASK_ID", taskId);
			intent.putExtra("TASK_TYPE", task.taskType);
			startActivity(intent);
		} else if (id == R.id.common_task_detail_btn3) {
			// Moving the card to history excludes every group in the payload, not just the
			// unselected ones. Missing fields are stored as "". The toast and finish happen even
			// if this step throws.
			EdoDialogHelper.confirm(this, "Move this card to the History view?", null, new SimpleFragmentDialogCallback() {
				@Override
				public void onClick(DialogInterface dialog, int buttonType) {
					if (buttonType == DialogInterface.BUTTON_POSITIVE) {
						try {
							ArrayList<Map<String, Object>> duplicates = (ArrayList<Map<String, Object>>) task.payload.get("duplicates");
							if (duplicates != null) {
								List<String> excludeIds = new ArrayList<String>();
								List<ContentValues> excluded = new ArrayList<ContentValues>();
								for (Map<String, Object> map : duplicates) {
									excludeIds.add("" + map.get("EDOUniqueID"));

									Object name = map.get("name");
									Object organization = map.get("organization");
									Object accountName = map.get("sourceName");
									Object accountType = map.get("accountType");

									ContentValues excludeRecord = new ContentValues();
									excludeRecord.put("contact_name", name == null ? "" : name.toString());
									excludeRecord.put("company", organization == null ? "" : organization.toString());
									excludeRecord.put("account_name", accountName == null ? "" : accountName.toString());
									excludeRecord.put("account_type", accountType == null ? "" : accountType.toString());
									excluded.add(excludeRecord);

								}
								EdoContactDuplicateExcludedDAL.insert(excluded);
								task.payload.put("excluded", excludeIds);
								dataService.updateTask(task, true, 6);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						EdoDialogHelper.toast(R.string.done);
						finish();
					}
				}
			});
		} else if (id == R.id.common_task_detail_btn4) {
			EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task, new SimpleFragmentDialogCallback() {
				@Override
				public void onClick(DialogInterface dialog, int buttonType) {
					if (buttonType == DialogInterface.BUTTON_POSITIVE) {
						// On a failed rejection an alert is shown, and the activity finishes when
						// that alert is dismissed.
						boolean confirmed = dataService.taskReject(task, true);
						if (confirmed) {
							EdoDialogHelper.toast(R.string.done);
							finish();
						} else {
							EdoDialogHelper.alert(DuplicateContactPremiumActivity.this, getString(R.string.fail), null, new SimpleFragmentDialogCallback() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					}
				}
			});
		} else if (id == R.id.activity_duplicate_contact_premium_select_all_btn) {
			adapter.selectAll(true);
		} else if (id == R.id.activity_duplicate_contact_premium_deselect_all_btn) {
			adapter.selectAll(false);
		} else if (id == R.id.common_task_detail_tip_btn) {
			if (task == null) {
				return;
			}
			// Nothing happens when ActivityUtils returns no intent. Otherwise the target is
			// brought to the front with CLEAR_TOP and this screen closes.
			Intent intent = ActivityUtils.getIntent(DuplicateContactPremiumActivity.this, task);
			if (intent != null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Merges the selected groups off the UI thread, records the unselected groups as excluded, and
	 * updates the task. It then runs the task's action through EdoDoHelper.
	 */
	class MergeSelectedTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			loadingDialog.show(getSupportFragmentManager(), "loading");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int totalCount = 0;
			List<Map<String, Object>> selectedItems = adapter.getSelectedItems();
			for (Map<String, Object> item : selectedItems) {
				// Each selected group holds a "contacts" list. Their "_id" values are merged
				// within the group's sourceName and accountType, and the returned count is added
				// to the total.
				ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) item.get("contacts");
				String[] ids = new String[contacts.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = "" + contacts.get(i).get("_id");
				}

				int count = EdoContactDuplicateHelper.mergeAccount(item.get("sourceName").toString(),
						item.get("accountType").toString(), ids);

				if (count == 0) {
					// Merge fail
					final String name = "" + item.get("name");
					// doInBackground runs off the UI thread, so the failure toast is posted to the
					// main thread.
					AQUtility.post(new Runnable() {
						@Override
						public void run() {
							EdoDialogHelper.toast(String.format("Oops, Merge %s failed.", name));
						}
					});
				}
				totalCount += count;
			}

			// Unselected groups are stored as excluded and their EDOUniqueID values are written to
			// "excluded", so they are not offered again, as the footer hint says.
			List<Map<String, Object>> unSelectedItems = adapter.getUnselectedItems();

			List<String> excludeIds = new ArrayList<String>();
			List<ContentValues> excluded = new ArrayList<ContentValues>();
			for (Map<String, Object> map : unSelectedItems) {
				excludeIds.add("" + map.get("EDOUniqueID"));

				Object name = map.get("name");
				Object organization = map.get("organization");
				Object accountName = map.get("sourceName");
				Object accountType = map.get("accountType");

				ContentValues excludeRecord = new ContentValues();
				excludeRecord.put("contact_name", name == null ? "" : name.toString());
				excludeRecord.put("company", organization == null ? "" : organization.toString());
				excludeRecord.put("account_name", accountName == null ? "" : accountName.toString());
				excludeRecord.put("account_type", accountType == null ? "" : accountType.toString());
				excluded.add(excludeRecord);
			}
			EdoContactDuplicateExcludedDAL.insert(excluded);
			task.payload.put("excluded", excludeIds);

			dataService.updateTask(task, false);

			HashMap<String, String> param = new HashMap<String, String>();
			param.put("count", "" + totalCount);
			EdoReporting.logEventWithParams("MergeAll", param);

			// A positive result is the number merged, for example 3 + 2 = 5. If every merge failed
			// it becomes minus the unselected count: 2 failed groups with 1 unselected gives -1.
			// It is 0 only when nothing merged and nothing was unselected.
			if (totalCount == 0) {
				// All merge failed
				totalCount = -unSelectedItems.size();
			}

			return totalCount;
		}

		@Override
		protected void onPostExecute(Integer totalCount) {
			if (destroyed) {
				return;
			}
			// For a negative result no message is shown, yet the task action still runs. A result
			// of 0 shows an alert and stops here.
			if (totalCount > 0) {
				EdoDialogHelper.toast(String.format(getString(R.string.merge_all_success), totalCount));
			} else if (totalCount < 0) {

			} else {
				EdoDialogHelper.alert(DuplicateContactPremiumActivity.this, R.string.no_duplicate_contact);
				loadingDialog.dismiss();
				return;
			}

			// The loading dialog becomes cancelable while the task action runs.
			loadingDialog.setCancelable(true);

			final Task task = DuplicateContactPremiumActivity.this.task;

			final EdoDoHelper helper = new EdoDoHelper(task);
			helper.setWebHost(new EdoWebHost(DuplicateContactPremiumActivity.this) {
				@Override
				public void handleMessage(Message msg) {
					// For what 1002, arg1 0 completes the task and starts MergeAllTask, and the
					// loading dialog stays up until that task ends. Any other arg1 dismisses it:
					// -4 shows the network message, -2 shows nothing, and the rest show a generic
					// failure. What 1203 moves the helper on to its next action.
					switch (msg.what) {
					case 1002:
						if (msg.arg1 == 0) {
							dataService.taskComplete(task);
							new MergeAllTask().execute();
						} else {
							loadingDialog.dismiss();
							if (msg.arg1 == -4) {
								EdoDialogHelper.toast(R.string.failed_since_network_issue);
							} else if (msg.arg1 != -2) {
								EdoDialogHelper.toast(R.string.fail);
							}
						}
						break;
					case 1203:
						helper.executeNextAction();
						break;
					default:
						super.handleMessage(msg);
						break;
					}
				}
			});
			helper.doItWithoutUI();
		}
	}

	/**
	 * Runs a fresh duplicate discovery in the background and swaps the resulting task into this
	 * screen.
	 */
	class MergeAllTask extends AsyncTask<Void, Void, Task> {
		@Override
		protected Task doInBackground(Void... params) {
			return createMergeAllTask(params);
		}

		@Override
		protected void onPostExecute(Task task) {
			onMergeAllTaskReady(task);
		}

		protected Task createMergeAllTask(Void... params) {
			// Discovery is capped at MAX_DUPS_OF_MERGEALL groups. A non-empty result is stored as
			// a new open smart task before it is shown.
			ArrayList<Map<String, Object>> duplicates = EdoContactDiscovery.genTrigger(EdoContactDiscovery.MAX_DUPS_OF_MERGEALL);
			Task smartTask = null;
			if (!duplicates.isEmpty()) {
				smartTask = EdoContactDiscovery.createCompositeMergeContactsTask(duplicates);
				smartTask.state = Task.TaskOpenState;

				EdoSmartTaskDAL.getInstance().storeSmartTask(smartTask);
			}
			return smartTask;
		}

		/**
		 * If nothing is found the screen closes. Otherwise task, duplicates, the title and the
		 * adapter data switch to the new task. The title always uses the plural form, and
		 * duplicateCount keeps its old value.
		 */
		protected void onMergeAllTaskReady(Task smartTask) {
			if (destroyed) {
				return;
			}

			loadingDialog.dismiss();

			if (smartTask == null) {
				finish();
			} else {
				task = smartTask;
				duplicates = (ArrayList<Map<String, Object>>) task.payload.get("duplicates");
				titleText.setText(String.format("Merge %d Contacts", duplicates.size()));
				adapter.setData(duplicates);
				dataService.taskChangeNotify(true);
			}
		}
	}
}
