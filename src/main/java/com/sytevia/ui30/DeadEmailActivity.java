/*
 * Shows a task's contact emails as checkable rows and, when the task is open or proposed, deletes
 * the checked emails from the device contacts. onCreate reads the task id and asks for the data
 * service, which arrives later in callback. callback loads the task, parses its "contacts" payload
 * and starts loadTask. loadTask builds one entry per email in the background, then installs
 * EmailAdapter. The shared skipSet holds the data ids the user unchecked, and it is written back
 * into the payload as "skipset" whenever the task is saved.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Detailed view for contact Unreachable
 */
public class DeadEmailActivity extends BaseSwipeCloseActivity implements
										View.OnClickListener,IEdoDataCallback{
	
	ListView						listView;
	EmailAdapter					adapter;
	IEdoDataService					dataService;
	
	String 							taskId;
	Task							task;
	/**
	 * Data ids of the emails to keep; a row shows as checked, meaning it will be deleted, when its
	 * id is absent here.
	 */
	HashSet<String>	 				skipSet;
	/**
	 * One record per email, with keys "email", "contact" and "rawContactId", plus either "data_id"
	 * for a deletable email or "deprecated" for one no longer on the device.
	 */
	List<Map<String, Object>>		entries;
	Button							removeButton;
	
	/**
	 * callback first fills the placeholder with the number of contacts, and showEntries then
	 * replaces it with the number of entries.
	 */
	String							titleFormat = "%s  Outdated Emails Found in your contacts";
	TextView						titleText;
	EdoLoadingDialogFragment		loadingDialog;
	
	/**
	 * Set in callback before loadTask runs; it decides whether loadTask checks the device contacts
	 * and whether checkboxes respond to taps.
	 */
	boolean							removable;
	/**
	 * Counted in loadTask as entries that get a data_id; the remove button stays enabled only
	 * while skipSet is smaller than this.
	 */
	int								selectableCount;
	
	CommonTaskDetailTitle 			titleBar;
	
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
    	
        super.onCreate(savedInstanceState);
        
        EdoReporting.logEvent("S_DeadEmail");
        
        setContentView( R.layout.activity_dead_email );
        
        Bundle bundle = getIntent().getExtras();
		// Without extras there is no task to show, so the activity closes and the collections
		// below are never created.
		if( null != bundle ) {
			taskId = bundle.getString("TASK_ID");
			skipSet = new HashSet<String>();
			entries = new ArrayList<Map<String,Object>>();
			loadingDialog = EdoDialogHelper.loading();
			
			// The service is delivered asynchronously to callback, which does the remaining setup
			// once views and the task are available.
			EdoApplication.getDataService(this);
			
			titleBar = (CommonTaskDetailTitle)findViewById(R.id.activity_dead_email_title);
	        
			// In dialog mode the activity is shown as a dialog and the title bar is hidden.
			if( bundle.getBoolean("dialog")) {
				ActivityUtils.makeDialog(this,this);
				titleBar.setVisibility(View.GONE);
			}
		} else {
			//Invalid parameter
			finish();
		}
    }

	
	@Override
	public void callback(int what,Object object) {
		
		// The service can arrive after the activity is destroyed; in that case views and the task
		// are left alone.
		if( destroyed ) {
			return;
		}
		
		dataService = (IEdoDataService)object;
		
		try {
			// With no task id, a completed task is built from an asset file, so the screen opens
			// read-only with no remove button.
			if( TextUtils.isEmpty(taskId)) {
				task = new Task();
				task.state = Task.TaskCompletedState;
				
				//load fake data from asset
				String s = EdoIOUtilities.readAssetsFile("fakeTask.txt");
	    		task.payload = (HashMap<String, Object>) EdoUtilities.jsonMapper().readValue(s, new TypeReference<Map<String,Object>>(){});
			}else {
				task = dataService.getTaskById(taskId);
			}
			
			// The payload may hold contacts either as a JSON string or as an already parsed list;
			// any other type leaves contacts null.
			Object object2 = task.payload.get("contacts");
			List<Map<String,Object>> contacts = null;
	    	if( object2 instanceof String ) {
	    		contacts = (List) EdoUtilities.jsonMapper().readValue((String)object2,new TypeReference<ArrayList<HashMap<String,Object>>>(){});
	    	} else if( object2 instanceof ArrayList<?> ){
	    		contacts = (ArrayList<Map<String,Object>>)task.payload.get("contacts");
	    	}
	    	
	    	titleText = (TextView)findViewById( R.id.activity_dead_email_title_txt );
	        titleText.setText(String.format(titleFormat, contacts.size()));
	        listView = (ListView)findViewById( R.id.activity_dead_email_list );
	        
	        titleBar.setOnClickListener(this);
	        titleBar.processTopbar(task);
	        
	        removeButton = (Button)findViewById( R.id.activity_dead_email_remove_btn );
	        // Only open or proposed tasks can delete emails; in any other state the remove button
	        // is hidden and removable stays false.
	        if( task.state == Task.TaskOpenState || task.state == Task.TaskProposedState )
	        {
	        	removeButton.setOnClickListener(this);
	        	removable = true;
	        }
	        else {
	        	removeButton.setVisibility(View.GONE);
	        }
	        
	    	// loadTask is a single field instance, and an AsyncTask can be executed only once, so
	    	// this runs at most once per activity.
	    	loadTask.execute(contacts);
		}catch (Exception e) {e.printStackTrace(); finish();}
	}
	
	
	@Override
	public void onClick(View view) {
		// Each accepted tap sets clickLocked and posts clickUnlockRunnable after 1000 ms; taps
		// that arrive while the lock is set are dropped.
		if( clickLocked )
			return;
		clickLocked = true;
		AQUtility.postDelayed(clickUnlockRunnable, 1000);
		
		int id = view.getId();
		if( id == R.id.activity_dead_email_remove_btn ) {
			
			// When every selectable entry is skipped, nothing would be deleted. For example, with
			// 3 selectable entries and 3 ids in skipSet, the user is asked to check one instead.
			if( skipSet.size() == selectableCount ) {
				EdoDialogHelper.alert(this, "Please select at least one item to delete.");
				return;
			}
			
			final ArrayList<String> deleteItemIds = new ArrayList<String>();
			final HashSet<String> rawContactIds = new HashSet<String>();
			// Deprecated entries have no data_id and are passed over. rawContactIds is a set, so a
			// contact with several checked emails is cleared only once.
			for( int i = 0; i < entries.size() ; i++ ) {
				Map<String, Object> record = entries.get(i);
				
				if( !record.containsKey("data_id") ) {
					continue;
				}
				
				String dataId = (String)record.get("data_id");
				if( !skipSet.contains(dataId)) {
					deleteItemIds.add(dataId);
					rawContactIds.add((String)record.get("rawContactId"));
				}
			}
			
			// The kept ids are stored before deletion so that the task saved afterwards records
			// them.
			task.payload.put("skipset", skipSet.toArray());
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected void onPreExecute() {
					loadingDialog.show(getSupportFragmentManager(), "loading");
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					// Contact provider writes run off the UI thread while the loading dialog is
					// shown.
					EdoContactHelper.deleteDataByIds(deleteItemIds);
					EdoContactHelper.clearRawContacts(rawContactIds);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					loadingDialog.dismiss();
					// The task is saved only after both deletions have finished, and then the
					// activity closes.
					dataService.updateTask(task, true,6);
					
					EdoDialogHelper.toast(R.string.done);
					finish();
				}
				
			}.execute();
			
		} else if( id == R.id.common_task_detail_back_btn ) {
			finish();
		} else if( id == R.id.common_task_detail_btn1 ) {
			QuickActionsHelper.share(this,task.getShareContent(null),null);
		} else if( id == R.id.common_task_detail_btn2 ) {
			Intent intent = new Intent(this,RecipeDetailActivity.class);
			intent.putExtra("TASK_ID",taskId);
			intent.putExtra("TASK_TYPE",task.taskType);
			startActivity(intent);
		} else if( id == R.id.common_task_detail_btn3 ) {
			EdoDialogHelper.confirm(this, "Move this card to the History view?", null, new SimpleFragmentDialogCallback() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if( which == DialogInterface.BUTTON_POSITIVE ) {
						// Moving the card to history deletes nothing: every entry's id goes into
						// skipSet and "removed" is set to false before the task is saved.
						task.payload.put("removed", false);
						
						for (int i = 0 ; i < entries.size() ; i++) {
							String dataId = (String)entries.get(i).get("data_id");
							skipSet.add(dataId);
						}
							
						task.payload.put("skipset", skipSet.toArray());
						dataService.updateTask(task, true,6);
						EdoDialogHelper.toast(R.string.done);
						finish();
					}
				}
			});
		} else if( id == R.id.common_task_detail_btn4 ) {
			EdoDialogHelper.confirm(this,R.string.are_you_sure_to_delete_this_task,new SimpleFragmentDialogCallback(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if( arg1 == DialogInterface.BUTTON_POSITIVE ) {
						// If taskReject returns false, a failure alert is shown, and its button
						// also closes the activity.
						if( dataService.taskReject(task,true) ) {
							EdoDialogHelper.toast(R.string.done);
							finish();
						} else {
							EdoDialogHelper.alert(DeadEmailActivity.this, getString(R.string.fail),null,new SimpleFragmentDialogCallback(){
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
						}
					}
				}
			});
		} else if( id == R.id.common_task_detail_tip_btn &&  task != null) {
			// Acts only once the task is loaded; if no intent exists for the task, the activity
			// stays open.
			Intent intent = ActivityUtils.getIntent(this,task);
			if( intent != null ) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				this.finish();
			}
		}
	}
	
	

	// ///////////////////////////////////////////////////////////////////////////////////////////
	/** List adapter for the outdated email entries */
	class EmailAdapter extends BaseAdapter implements View.OnClickListener {

		HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

		public EmailAdapter() {
		}

		@Override
		public int getCount() {
			return null == entries ? 0 : entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();
			// The checkbox tag holds the row's data_id, set in getView. Checking a box means
			// delete, so it removes the id from skipSet; unchecking adds it.
			if (id == R.id.item_contact_single_chackable_checked) {
				CheckBox checkBox = (CheckBox) view;
				String dataId = (String) view.getTag();

				if (checkBox.isChecked()) {
					skipSet.remove(dataId);
				} else {
					skipSet.add(dataId);
				}
				
				// The button stays enabled while at least one selectable entry is not skipped.
				removeButton.setEnabled(skipSet.size() < selectableCount);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_contact_single_checkable, null);
				vh.title = (TextView) convertView.findViewById(R.id.item_contact_single_chackable_title);
				vh.subtitle = (TextView) convertView.findViewById(R.id.item_contact_single_chackable_subtitle);
				vh.profilePic = (EdoImageView2) convertView.findViewById(R.id.item_contact_single_chackable_profilepic);
				vh.profilePic.setVisibility(View.GONE);
				vh.checkBox = (CheckBox) convertView.findViewById(R.id.item_contact_single_chackable_checked);

				// The listener is attached only for removable tasks, so in read-only tasks taps
				// never change skipSet.
				if ( removable ) {
					vh.checkBox.setOnClickListener(this);
				}

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			//Show Contact Name
			Map<String, Object> entry = entries.get(position);
			Map<String, Object> contact = (Map<String, Object>)entry.get("contact");
			
			String firstName = (String) contact.get("firstName");
			String middleName = (String) contact.get("middleName");
			String lastName = (String) contact.get("lastName");
			String displayName = EdoContactHelper.getDisplayName(firstName, middleName, lastName, null, null);
			// If the contact has no usable name parts, the platform's "unknown" name is used
			// instead.
			if( TextUtils.isEmpty(displayName)) {
				displayName = getString(android.R.string.unknownName);
			}
			
			// The strike-through flag is set or cleared in both branches because recycled views
			// may still carry strike-through from another row.
			if( entry.containsKey("deprecated")) {
				vh.subtitle.setPaintFlags(vh.subtitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				vh.subtitle.setPaintFlags(vh.subtitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			vh.subtitle.setText(displayName);
			
			if( entry.containsKey("deprecated")) {
				vh.title.setPaintFlags(vh.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				vh.title.setPaintFlags(vh.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			
			vh.title.setText((String)entry.get("email"));
			// Concatenation keeps dataId non-null even for deprecated rows, whose checkbox is
			// disabled and never consulted.
			String dataId = ""+entry.get("data_id");
			// Deprecated rows always appear checked and disabled because they cannot be kept;
			// other rows are checked unless their id is in skipSet.
			if( entry.containsKey("deprecated") ) {
				vh.checkBox.setEnabled(false);
				vh.checkBox.setChecked(true);
			} else {
				vh.checkBox.setEnabled(removable);
				vh.checkBox.setChecked(!skipSet.contains(dataId));
			}
			// The tag is reset on every bind, because a recycled checkbox would otherwise report
			// another row's id when tapped.
			vh.checkBox.setTag(dataId);
				
			return convertView;
		}
	}

	/**
	 * Holds a row's child views, so they are looked up only when the row is first inflated and not
	 * on every bind.
	 */
	static class ViewHolder {
		TextView title;
		TextView subtitle;
		EdoImageView2 profilePic;
		CheckBox checkBox;
	}
	// ///////////////////////////////////////////////////////////////////////////////////////////
	/** Builds the email entries from the task's contacts in the background */
	
	AsyncTask<List<Map<String,Object>>, Void, List<Map<String,Object>>> loadTask = new AsyncTask<List<Map<String,Object>>, Void, List<Map<String,Object>>>(){

		@Override
		protected void onPreExecute() {
			loadingDialog.show(getSupportFragmentManager(), "loading");
		}

		@Override
		protected List<Map<String,Object>> doInBackground(List<Map<String, Object>>... params) {
			
			// params[0] is the contact list that callback parsed from the task payload.
			List<Map<String, Object>> contacts = params[0];
			for (Map<String, Object> contact : contacts) {
				// Names are turned into strings so they can be compared with the structured name
				// values read from the device.
				String firstName = contact.containsKey("firstName")?(""+contact.get("firstName")):null;
				String middleName = contact.containsKey("middleName")?(""+contact.get("middleName")):null;
				String lastName = contact.containsKey("lastName")?(""+contact.get("lastName")):null;
				
				// A contact with no "emails" list produces no entries.
				List<String> emails = (List <String>) (contact.containsKey("emails") ? contact.get("emails") : null);
				if( emails == null ) {
					continue;
				}
				
				// The recordIds value, as text, is used both to look up the raw contact here and
				// to clear it after deletion.
				String rawContactId = ""+contact.get("recordIds");
				// For removable tasks, each email is matched against that raw contact's email rows
				// on the device. For example, emails [a, b] where only b is still present with
				// data_id "17" give statuses [null, "17"], so a becomes deprecated, b becomes
				// selectable, and selectableCount grows by 1.
				if( removable ) {
					boolean valid = true;
					boolean matched = false;
					String[] emailStatuses = new String[emails.size()];
					List<Map<String, Object>> rawContact = EdoContactHelper.getRawContactByRawId(rawContactId, false);
					for (Map<String, Object> data : rawContact) {
						String mimeType = (String)data.get("mimetype");
						if ( "vnd.android.cursor.item/name".equals(mimeType) ) {
							String thisFirstName = (String)data.get("data2");
							String thisMiddleName = (String)data.get("data5");
							String thisLastName = (String)data.get("data3");
							valid = EdoUtilities.isStringEqual(firstName, thisFirstName) && EdoUtilities.isStringEqual(lastName, thisLastName) && EdoUtilities.isStringEqual(middleName, thisMiddleName);
						} else if ( "vnd.android.cursor.item/email_v2".equals(mimeType)) {
							// data1 of an email row is the address; every position in emails
							// holding that address gets the row's data_id.
							String email = (String)data.get("data1");
							for (int j = 0 ; j < emails.size() ; j++) {
								if( emails.get(j).equals(email)) {
									matched = true;
									emailStatuses[j] = (String)data.get("data_id");
								}
							}
						}
					}
					// Statuses are stored on the contact map, so a later read-only view of this
					// task uses them in the else branch.
					contact.put("emailsStatus",emailStatuses);
					
					for (int i = 0 ; i < emails.size() ; i++) {
						HashMap<String,Object> record = new HashMap<String, Object>();
						if( TextUtils.isEmpty(emailStatuses[i])) {
							record.put("deprecated", true);
						} else {
							record.put("data_id", emailStatuses[i]);
							selectableCount++;
						}
						
						record.put("email", emails.get(i));
						record.put("contact", contact);
						record.put("rawContactId", rawContactId);
						entries.add(record);
					}
					
				} else {
					
					// In read-only mode, statuses come from the payload, as a String[] while still
					// in memory or as a List after a JSON round trip. If they are absent, rows get
					// neither key and cannot be selected.
					Object emailStatuses_ = contact.get("emailsStatus");
					String[] emailStatuses = null;
					if( emailStatuses_ instanceof String[]) {
						emailStatuses = (String[])emailStatuses_;
					} else if( emailStatuses_ instanceof List) {
						emailStatuses = ((List<String>)emailStatuses_).toArray(ArrayUtils.EMPTY_STRING_ARRAY);
					}
					
					for (int i = 0 ; i < emails.size() ; i++) {
						HashMap<String,Object> record = new HashMap<String, Object>();
						if( emailStatuses != null ) {
							if( TextUtils.isEmpty(emailStatuses[i])) {
								record.put("deprecated", true);
							} else {
								record.put("data_id", emailStatuses[i]);
								selectableCount++;
							}
						}
						
						record.put("email", emails.get(i));
						record.put("contact", contact);
						record.put("rawContactId", rawContactId);
						entries.add(record);
					}
				}
			}
			
			// Contacts parsed from a JSON string are a copy, so they are written back in the same
			// form.
			if( removable && task.payload.get("contacts") instanceof String ) {
				try {
					task.payload.put("contacts", EdoUtilities.jsonMapper().writeValueAsString(contacts));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Ids saved by a previous visit are restored into skipSet so their rows start
			// unchecked.
			List<String> skipList = (List<String>)task.payload.get("skipset");
			if( skipList != null ) {
				for (String dataId : skipList) {
					skipSet.add(dataId);
				}
			}
	    	
			// The result is unused; showEntries works from the shared fields filled above.
			return null;
		}
		
		protected void showEntries(List<Map<String,Object>> contacts) {
			loadingDialog.dismiss();
			
			// The title now counts emails, not contacts. For example, 2 contacts with 3 emails
			// each show 6.
			titleText.setText(String.format(titleFormat, entries.size()));
			removeButton.setEnabled(skipSet.size() < selectableCount);
			// With no entries, an alert is shown, and dismissing it discards the task and closes
			// the activity.
			if( entries.size() == 0 ) {
				EdoDialogHelper.alert(DeadEmailActivity.this, getString(R.string.contact_cannot_be_found), getString(R.string.email_has_changed_msg), new SimpleFragmentDialogCallback() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						dataService.taskDiscard(task);
						finish();
					}
				});
			}
			else {
				// The adapter is created only after entries are complete, because getView reads
				// them directly.
				adapter = new EmailAdapter();
				listView.setAdapter(adapter);
			}
			
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			showEntries(result);
		}
	};

}
