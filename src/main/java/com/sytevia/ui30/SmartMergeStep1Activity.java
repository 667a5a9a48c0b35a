/*
 * Shows the contacts of a duplicate-contact task, lets the user choose which to merge, and passes
 * the chosen raw ids to SmartMergeStep2Activity. onCreate reads the task id and asks for the data
 * service. callback then loads the task, fills the header and, for open or proposed tasks, starts
 * duplicateLoadTask, which re-reads each contact from the device and keeps only those still
 * matching. ContactAdapter draws each contact with a checkbox, a lazily loaded photo and an
 * expandable detail section. uncheckedIds is shared by the adapter, the merge button and
 * onActivityResult, which marks the merged contacts "added" and saves the task.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.contact.EdoContactEnumConvert;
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
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SmartMergeStep1Activity extends BaseSwipeCloseActivity implements OnClickListener,OnItemClickListener,IEdoDataCallback{
	EdoLoadingDialogFragment loadingDialog;
	View footer;
	ListView listView;
	/**
	 * True only for open or proposed tasks; it decides whether checkboxes get listeners and
	 * whether the view-more button stays clickable.
	 */
	boolean editable;
	ContactAdapter adapter;
	CommonTaskDetailTitle titleBar;
	/**
	 * Starts as the task payload's own list, so puts into its maps land in the payload;
	 * showDuplicates swaps in the filtered list. The adapter, the merge button and the delete
	 * confirmation all read this field.
	 */
	List<Map<String, Object>> contacts;
	IEdoDataService dataService;
	TextView duplicatesText;
	/**
	 * Raw ids, as recordID strings, that the user unchecked. Any contact not in this set counts as
	 * selected, so every row starts checked.
	 */
	HashSet<String> uncheckedIds;
	Task task;
	String taskId;
	
	/**
	 * Without extras the screen closes at once. Everything that needs task data waits for
	 * callback.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_merge_step1);
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			// Created here because duplicateLoadTask's onPreExecute shows it.
			loadingDialog = EdoDialogHelper.loading();
			taskId = bundle.getString("TASK_ID");
			uncheckedIds = new HashSet<String>();
			// the data service is delivered through callback()
			EdoApplication.getDataService(this);
			titleBar = ((CommonTaskDetailTitle) findViewById(R.id.activity_smart_merge_contact_title));
			// The "dialog" extra shows the screen as a dialog and hides the title bar.
			boolean dialog = bundle.getBoolean("dialog");
			if (dialog) {
				ActivityUtils.makeDialog(this, this);
				titleBar.setVisibility(View.GONE);
			}
        }else{
        	finish();
        }
	}
	
	/**
	 * position is rewritten on each bind, so click handlers reach the contact the recycled row now
	 * shows.
	 */
	static class ViewHolder{
		int position;
		View headerView,detailView;
		TextView title;
		EdoImageView2 profilePic;
		CheckBox checkBox;
	}
	
	/**
	 * Receives the data service. Any exception while building the screen, such as a missing
	 * payload or a bad cast, toasts a failure and closes it.
	 */
	public void callback(int taskType, Object object) {
		dataService = (IEdoDataService) object;
		try {
			// With no task id, a completed task is built from the bundled asset. Because it is
			// completed, the list is read-only and no device lookup runs.
			if (TextUtils.isEmpty(taskId)) {
				task = new Task();
				task.state = Task.TaskCompletedState;
				task.payload = (HashMap<String, Object>) EdoUtilities.jsonMapper().readValue(EdoIOUtilities.readAssetsFile("fakeTask.txt"), new TypeReference<Map<String, Object>>() {});
			} else {
				task = dataService.getTaskById(taskId);
			}
			
			contacts = (List<Map<String, Object>>) task.payload.get("contacts");
			
			TextView titleText = ((TextView)findViewById(R.id.activity_smart_merge_contact_title_txt));
			Object title = task.payload.get("title");
			if(title==null){
				titleText.setText(task.title);
			}else{
				titleText.setText(""+title);
			}
			
			if (dataService.getAccessType()==1) {
				findViewById(R.id.activity_smart_merge_merge_all_btn).setVisibility(View.GONE);
			}else{
				findViewById(R.id.activity_smart_merge_merge_all_btn).setOnClickListener(this);
			}
			
			duplicatesText = ((TextView)findViewById(R.id.activity_smart_merge_contact_number_duplicates_txt));
			// For example, three contacts give "3 DUPLICATES".
			duplicatesText.setText(contacts.size()+ " DUPLICATES");
			listView = ((ListView) findViewById(R.id.activity_smart_merge_contact_list));
			
			adapter = new ContactAdapter();
			
			titleBar.setOnClickListener(this);
			titleBar.processTopbar(task);
			
			footer = findViewById(R.id.activity_smart_merge_footer);
			footer.findViewById(R.id.activity_smart_merge_merge_btn).setOnClickListener(this);
			// duplicateLoadTask is a single AsyncTask field, and an AsyncTask can be executed only
			// once. editable is set before setAdapter, so the first getView already sees it.
			if (task.state==Task.TaskOpenState||task.state==Task.TaskProposedState) {
				footer.setVisibility(View.VISIBLE);
				listView.setOnItemClickListener(this);
				duplicateLoadTask.execute(contacts);
				editable = true;
			}else{
				footer.setVisibility(View.GONE);
			}
			
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
			EdoDialogHelper.toast(R.string.fail);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The lock drops any further click until clickUnlockRunnable runs 1000 ms later, so a double
		// tap cannot open two screens or dialogs.
		if (!clickLocked) {
			clickLocked = true;
			AQUtility.postDelayed(this.clickUnlockRunnable, 1000);
			int id = v.getId();
			if (id==R.id.common_task_detail_back_btn) {
				finish();
			}else if (id==R.id.common_task_detail_btn1) {
				HashMap<String, String> shareContent = task.getShareContent(null);
				QuickActionsHelper.share(this, shareContent,null);
			}else if (id==R.id.common_task_detail_btn2) {
				Intent intent = new Intent(this, RecipeDetailActivity.class);
				intent.putExtra("TASK_ID", taskId);
			    intent.putExtra("TASK_TYPE", task.taskType);
				startActivity(intent);
			}else if (id==R.id.common_task_detail_btn3) {
				EdoDialogHelper.confirm(this, "Move this card to the History view?", new SimpleFragmentDialogCallback() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==DialogInterface.BUTTON_POSITIVE) {
							// Moves the task to history, then closes the screen.
							dataService.updateTask(task, true, 6);
							EdoDialogHelper.toast(R.string.done);
							finish();
						}
					}
				});
			}else if (id==R.id.common_task_detail_btn4) {
				EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task, new SimpleFragmentDialogCallback() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==DialogInterface.BUTTON_POSITIVE) {
							// taskReject reports success; the screen closes only when it returns
							// true, and otherwise a failure toast is shown.
							if(dataService.taskReject(task,true)){
				                EdoDialogHelper.toast(R.string.done);
				                finish();
							}else{
								EdoDialogHelper.toast(R.string.fail);
							}
						}
					}
				});
			}else if (id==R.id.activity_smart_merge_merge_btn) {
				// Collects the recordID of each contact not in uncheckedIds. With three contacts
				// and one unchecked, two ids go to step 2. With two contacts and one unchecked,
				// only one remains and the alert is shown instead.
				ArrayList<String> rawIds = new ArrayList<String>();
				for(int i=0;i<contacts.size();i++){
					Map<String, Object> contact = contacts.get(i);
					String rawId = ""+contact.get("recordID");
					if(!uncheckedIds.contains(rawId))
						rawIds.add(rawId);
				}
				if(rawIds.size()>1){
					Intent intent = new Intent(this, SmartMergeStep2Activity.class);
					intent.putExtra("rawIds", rawIds);
					// Request code 100 is the one onActivityResult checks for.
					startActivityForResult(intent, 100);
				}else{
					EdoDialogHelper.alert(this, "Please select the contacts to merge");
				}
			}else if (id==R.id.activity_smart_merge_merge_all_btn) {
				Intent intent = new Intent(this,PremiumWebActivity.class);
				intent.putExtra("featureId", 2);
				startActivity(intent);
			}else if(id==R.id.common_task_detail_tip_btn&&null!=task){
				Intent intent = ActivityUtils.getIntent(SmartMergeStep1Activity.this, task);
				if(intent!=null){
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to a successful result for request 100, and only once the data service has
		// arrived.
		if(requestCode==100&&resultCode==Activity.RESULT_OK&&dataService!=null){
			// Walks the list shown on screen, whose maps are shared with the payload, so every shown
			// contact whose id was not unchecked is marked "added". The read-only view then shows
			// those contacts as checked.
			List<Map<String, Object>> shown = contacts;
			contacts = (ArrayList<Map<String, Object>>) task.payload.get("contacts");
			for(int i=0;i<shown.size();i++){
				Map<String, Object> contact = shown.get(i);
				String rawId = ""+contact.get("recordID");
				if(!uncheckedIds.contains(rawId)){
					contact.put("added", true);
				}
			}
			// Saves the payload, now holding the "added" flags, then closes the screen.
			dataService.updateTask(task, true, 6);
			EdoDialogHelper.toast(R.string.done);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}
	
	/**
	 * expandedPositions keeps which rows show details across view recycling. bitmapCache keeps
	 * loaded photos by raw id for the life of the adapter.
	 */
	class ContactAdapter extends BaseAdapter implements OnClickListener{
		HashSet<Integer> expandedPositions;
		HashMap<String, Bitmap> bitmapCache;
		
		public ContactAdapter(){
			bitmapCache = new HashMap<String, Bitmap>();
			expandedPositions = new HashSet<Integer>();
		}
		
		public int getCount() {
			return contacts==null?0:contacts.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * One listener serves the header (expand or collapse), the delete button and the checkbox.
		 * Each finds its contact through view tags set in getView.
		 */
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id==R.id.item_contact_single_header) {
				final ViewHolder holder = (ViewHolder) v.getTag();
				if(holder.detailView.getVisibility()==View.VISIBLE){
					holder.detailView.setVisibility(View.GONE);
					expandedPositions.remove(holder.position);
				}else{
					Map<String, Object> contact = contacts.get(holder.position);
					// "v2" is the list of raw-contact rows that findDuplicates stored. If a
					// contact has none, tapping the header leaves it collapsed.
					List<Map<String, Object>> importantDetails = (List<Map<String, Object>>) contact.get("v2");
					if(importantDetails!=null){
						populateDetails((ViewGroup)holder.detailView, importantDetails);
						holder.detailView.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the detail view's new size is laid out.
						// Row 0 is not scrolled.
						AQUtility.post(new Runnable() {
							@Override
							public void run() {
								if(holder.position>0)
									listView.smoothScrollToPosition(holder.position);
							}
						});
						expandedPositions.add(holder.position);
					}
				}
			}else if (id==R.id.item_contact_single_delete_btn) {
				// The delete button's parent must be a view tagged with the holder in getView.
				final ViewHolder holder = (ViewHolder) ((View)v.getParent()).getTag();
				final Map<String, Object> contact = contacts.get(holder.position);
				final String rawId = ""+contact.get("recordID");
				EdoDialogHelper.confirm(SmartMergeStep1Activity.this, "Are you sure you want to delete this contact?", new SimpleFragmentDialogCallback() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==DialogInterface.BUTTON_POSITIVE) {
							// Removes the contact from the list and deletes the raw contact from
							// the device.
							contacts.remove(contact);
							EdoContactHelper.deleteRawContactByRawId(rawId);
							// Fewer than two left means there is nothing to merge, so the task is
							// discarded and the screen closes.
							if(contacts.size()<2){
								dataService.taskDiscard(task);
								finish();
								EdoDialogHelper.toast(R.string.contact_no_longer_duplicates);
							}else{
								duplicatesText.setText(contacts.size()+ " DUPLICATES");
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}else if (id==R.id.item_contact_single_checked) {
				CheckBox checkBox = (CheckBox) v;
				// The tag is the rawId that getView sets on each bind.
				String rawId = (String) v.getTag();
				if (checkBox.isChecked()) {
					uncheckedIds.remove(rawId);
				}else{
					uncheckedIds.add(rawId);
				}
			}
		}
		
		/**
		 * Inflates and wires a row only when none is recycled. After that, every bind refreshes
		 * the text, photo, expansion, check state and tags.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if(convertView==null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_contact_single_expandable, null);
				holder.title = (TextView) convertView.findViewById(R.id.item_contact_single_title);
				holder.profilePic = (EdoImageView2) convertView.findViewById(R.id.item_contact_single_profilepic);
				holder.detailView = convertView.findViewById(R.id.item_contact_single_detail);
				holder.headerView = convertView.findViewById(R.id.item_contact_single_header);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_contact_single_checked);
				
				// Listeners are attached only at inflation, so editable must already be set before
				// the first bind.
				holder.headerView.setOnClickListener(this);
				if(editable)
					holder.checkBox.setOnClickListener(this);
				else
					holder.checkBox.setEnabled(false);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> contact = contacts.get(position);
			String firstName = (String) contact.get("firstName");
			String lastName = (String) contact.get("lastName");
			String display = EdoContactHelper.getDisplayName(firstName, null, lastName, null, null);
			holder.title.setText(display);
			
			final String rawId = ""+contact.get("recordID");
			// A cached photo is shown at once. Otherwise the placeholder shows while a background
			// load runs. A null result is not cached, so that row keeps the placeholder and is
			// loaded again on its next bind.
			if(bitmapCache.containsKey(rawId)){
			    Bitmap b = bitmapCache.get(rawId);
			    holder.profilePic.setImageBitmap(b);
			}else{
			    holder.profilePic.setImageResource(R.drawable.emptyprofilepic);
				new AsyncTask<String, Void, Bitmap>(){
					@Override
					protected Bitmap doInBackground(String... params) {
						 Bitmap bitmap = EdoContactHelper.getPhotoByRawContactId(rawId);
						 return bitmap;
					}
					
					protected void onPostExecute(Bitmap result) {
						 showPhoto(result);
					}
					
					protected void showPhoto(Bitmap photo){
						 if(photo!=null){
							 bitmapCache.put(rawId, photo);
							 // Rebinds the visible rows so the cached photo appears.
							 notifyDataSetChanged();
						 }
					};
				}.execute(rawId);
			}
			
			// Recycled rows keep their old visibility, so the state is reset from
			// expandedPositions every time.
			if (expandedPositions.contains(position)) {
				holder.detailView.setVisibility(View.VISIBLE);
			}else{
				holder.detailView.setVisibility(View.GONE);
			}
			
			// An editable list shows the user's selection. A read-only list shows the saved
			// "added" flag, and a missing or non-Boolean flag shows unchecked.
			if(editable){
				holder.checkBox.setChecked(!uncheckedIds.contains(rawId));
			}else{
				Object added = contact.get("added");
				if(added!=null&&added instanceof Boolean){
					holder.checkBox.setChecked((Boolean) added);
				}else{
					holder.checkBox.setChecked(false);
				}
			}
			
			holder.position = position;
			holder.headerView.setTag(holder);
			holder.detailView.setTag(holder);
			holder.checkBox.setTag(rawId);
			return convertView;
		}
		
		/**
		 * Sorts the items in place with the helper's comparator, then rebuilds the container. A
		 * header goes in each time the mimetype differs from the last row shown, followed by one
		 * row for each item with a non-empty value.
		 */
		private final void populateDetails(ViewGroup detailContainer,List<Map<String, Object>> items) {
			Activity activity = (Activity)detailContainer.getContext();
			Collections.sort(items, EdoContactHelper.getContactItemComparator());
			// The last child is kept before the container is cleared so it can be added back at
			// the end; it is cast to Button below.
			View viewMoreBtn = detailContainer.getChildAt(detailContainer.getChildCount()-1);
			detailContainer.removeAllViews();
			// Starting with "" means the first row shown always gets a header.
			String oldMimeType = "";
			for(Map<String, Object> item : items){
				try{
					String mimeType = (String)item.get("mimetype");
					String[] strings = EdoContactHelper.getContactItemValues(activity, item);
					// strings[0] is the label and strings[1] the value. An item with an empty
					// value is skipped and does not change oldMimeType.
					if(TextUtils.isEmpty(strings[1])){
						continue;
					}
					
					View detail = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
					TextView detailTitle = (TextView) detail.findViewById(R.id.item_contact_view_detail_title_txt);
					TextView detailValue = (TextView) detail.findViewById(R.id.item_contact_view_detail_value_txt);
					
					detailValue.setText(strings[1]);
					if(TextUtils.isEmpty(strings[0])){
						detailTitle.setVisibility(View.GONE);
					}else{
						detailTitle.setText(strings[0]);
					}
					
					boolean hasInflatedHeader = oldMimeType.equals(mimeType);
					if (!hasInflatedHeader) {
						oldMimeType = mimeType;
						TextView header = (TextView)activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
						detailContainer.addView(header);
						header.setText(EdoContactEnumConvert.getMineTypeName(oldMimeType));
					}
					detailContainer.addView(detail);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Editable lists always add the button back with a listener. Read-only lists add it,
			// disabled as "No items", only when no row was added; otherwise it is left out.
			if(editable){
				detailContainer.addView(viewMoreBtn);
				viewMoreBtn.setOnClickListener(this);
			}else if(detailContainer.getChildCount()==0){
				detailContainer.addView(viewMoreBtn);
				viewMoreBtn.setEnabled(false);
				((Button)viewMoreBtn).setText("No items");
			}
		}
	}
	
	/**
	 * Runs off the main thread over the payload's contact list while the loading dialog is shown.
	 * The filtered result replaces contacts on the main thread.
	 */
	AsyncTask<List<Map<String,Object>>, Void, List<Map<String,Object>>> duplicateLoadTask = new AsyncTask<List<Map<String,Object>>, Void, List<Map<String,Object>>>(){
		@Override
		protected void onPreExecute() {
			loadingDialog.show(getSupportFragmentManager(),"loading");
		}
		
		protected List<Map<String, Object>> doInBackground(List<Map<String, Object>>... params) {
			return findDuplicates(params);
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			showDuplicates(result);
		}

		@Override
		protected void onCancelled() {
			EdoLog.w(TAG, "This async task has been canceled");
		}

		// keeps only the contacts whose raw contact still exists with the same name
		protected List<Map<String, Object>> findDuplicates(List<Map<String, Object>>... params) {
			List<Map<String, Object>> targetList = params[0];
			List<Map<String, Object>> returnList = new ArrayList<Map<String,Object>>();
			Iterator<Map<String, Object>> iterator = targetList.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> contact = iterator.next();
				boolean should = false;
				String rawId = ""+contact.get("recordID");
				String firstName_double = (String) contact.get("firstName");
				String lastName_double = (String) contact.get("lastName");
				
				// Reads the contact's current rows from the device by raw id.
				List<Map<String, Object>> v2 = EdoContactHelper.getRawContactByRawId(rawId,false);
				// A contact with a first or last name is kept only if one of its name rows matches
				// both given (data2) and family (data3) names. A nameless contact is kept if any
				// rows still exist.
				if (!TextUtils.isEmpty(firstName_double)||!TextUtils.isEmpty(lastName_double)) {
					for(Map<String, Object> item:v2){
						String mineType = (String) item.get("mimetype");
						if ("vnd.android.cursor.item/name".equals(mineType)) {
							String firstName = (String) item.get("data2");
							String lastName = (String) item.get("data3");
							if(EdoUtilities.isStringEqual(firstName_double, firstName)
				        	&&EdoUtilities.isStringEqual(lastName_double, lastName)){
								should = true;
								break;
							}
						}
					}
				}else if(v2.size()>0){
					should = true;
				}
				
				if(should){
					// Stored on the contact so the header tap can fill the detail section without
					// another lookup.
					contact.put("v2", v2);
		        	returnList.add(contact);
				}
			}
			return returnList;
		}
		
		protected void showDuplicates(List<Map<String, Object>> result) {
			// isDestroyed exists only from API 17. On older versions the result is applied
			// unconditionally.
			if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed() ) {
				contacts = result;
				loadingDialog.dismiss();
				adapter.notifyDataSetChanged();
				// Fewer than two left means no duplicates remain. The footer is hidden and closing
				// the alert discards the task; one contact reads "1 DUPLICATE".
				if (contacts.size()<2) {
					footer.setVisibility(View.GONE);
					EdoDialogHelper.alert(SmartMergeStep1Activity.this, getString(R.string.contact_cannot_be_found), getString(R.string.contact_has_changed_msg),new SimpleFragmentDialogCallback(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dataService.taskDiscard(task);
							finish();
						}
		
					});
					duplicatesText.setText(contacts.size()+ " DUPLICATE");
				}else{
					duplicatesText.setText(contacts.size()+ " DUPLICATES");
				}
			}
		};
	};
	
	/**
	 * A running load is cancelled so that onCancelled runs instead of onPostExecute, which would
	 * touch views and dialogs of a destroyed screen. A task never started is left alone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (duplicateLoadTask.getStatus()==AsyncTask.Status.RUNNING) {
			duplicateLoadTask.cancel(true);
		}
	}
}
