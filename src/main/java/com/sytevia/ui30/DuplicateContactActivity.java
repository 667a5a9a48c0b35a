/*
 * Shows a duplicate-contact task and lets the user merge, delete, archive or reject it. onCreate
 * reads the task id and requests the data service, and the service arrives in callback().
 * callback() loads the task payload into `contacts` and binds the list. For open or proposed tasks
 * it adds merge buttons and runs `contactLoader`, which checks each contact against the current
 * raw contact rows and replaces `contacts` with those that still match. Checkbox taps fill
 * `excludedRawIds`. The merge button sends the remaining raw ids to SmartMergeStep2Activity, and
 * onActivityResult then marks the merged contacts as added and saves the task.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DuplicateContactActivity extends BaseSwipeCloseActivity implements View.OnClickListener,IEdoDataCallback{
    
    CommonTaskDetailTitle titleBar;
    TextView duplicatesText;
    ListView listView;
    
    View footerView;
    
    
    /**
     * Holds the list the adapter reads. It starts as the payload list, showDuplicates replaces it
     * with the verified subset, and onActivityResult restores the payload list before writing
     * flags back.
     */
    List<Map<String, Object>> contacts;
    
    IEdoDataService dataService;
    
    Task task;
    
    EdoLoadingDialogFragment loadingDialog;
    
    /**
     * Raw ids the user has unchecked. An empty set means every row is selected. The set drives the
     * duplicate count, the ids sent to merge, and whether an exclusion record is saved.
     */
    HashSet<String> excludedRawIds;
    
    DuplicateContactAdapter adapter;
    
    String name;
    String taskId;
    
    /**
     * Set only for open or proposed tasks. It switches the row checkboxes between editable
     * selection and a read-only view of each contact's "added" flag.
     */
    boolean hasFooter;
    
    /**
     * Decides what the merge-all button does in onClick.
     */
    boolean isPremium;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_contact);
        titleBar = (CommonTaskDetailTitle) findViewById(R.id.activity_duplicate_contact_title);
        
        EdoReporting.logEvent("S_DuplicateContact");

        Bundle extras = getIntent().getExtras();
        // Without extras there is no task id, so the activity closes without requesting the
        // service.
        if(extras!=null){
        	taskId = extras.getString("TASK_ID");
        	boolean showAsDialog = extras.getBoolean("dialog");
        	// The "dialog" extra shows this screen as a dialog, and the title bar is then hidden.
        	if(showAsDialog){
        		ActivityUtils.makeDialog(this, this);
        		titleBar.setVisibility(View.GONE);
        		
        	}
        	// Created before the service request, so the set exists before callback() or any row
        	// click uses it.
        	excludedRawIds = new HashSet<String>();
        	loadingDialog = EdoDialogHelper.loading();
        	EdoApplication.getDataService(this);
        } else {
        	finish();
        }
        
    }

	@Override 
    public void callback(int result, Object data) {
        // The service may arrive after the activity is destroyed, and then nothing is bound.
        if(destroyed)
            return;
        dataService = (IEdoDataService) data;
        //check premium for mergeall feature
        if(dataService.getAccessType()==1){
        	isPremium = true;
        	EdoLog.e(TAG,"should never get here");
        }else{
        	isPremium = false;
        }
        // Any failure here, such as an unknown task, a missing payload key or a wrong cast, closes
        // the activity.
        try {
            task = dataService.getTaskById(taskId);
            // The cast requires the payload to hold an Integer under "duplicateCount"; a missing
            // value fails the unboxing and lands in the catch.
            int duplicateCount = (Integer)task.payload.get("duplicateCount");
            contacts=(ArrayList<Map<String, Object>>)task.payload.get("contacts");
            name=(String)task.payload.get("name");
            ((TextView)findViewById(R.id.activity_duplicate_contact_title_txt)).setText(task.title);
            duplicatesText = ((TextView)findViewById(R.id.activity_duplicate_contact_number_duplicates_txt));
            duplicatesText.setText(""+duplicateCount + " DUPLICATES");
            
            listView = (ListView)findViewById(R.id.activity_duplicate_contact_list);
            
            titleBar.setOnClickListener(this);
            titleBar.processTopbar(task);
            
            // Only open or proposed tasks get the footer and the verification pass. Other tasks
            // show the stored payload list read-only.
            if(task.state==Task.TaskOpenState || task.state == Task.TaskProposedState){
	            footerView = getLayoutInflater().inflate(R.layout.item_contact_duplicate_footer, null);
	            listView.addFooterView(footerView);
	            footerView.findViewById(R.id.activity_duplicate_contact_merge_all_btn).setOnClickListener(this);
	            footerView.findViewById(R.id.activity_duplicate_contact_merge_btn).setOnClickListener(this);
	            hasFooter = true;
	            // execute() runs onPreExecute at once on this thread, so the loading dialog shows
	            // now. onPostExecute is posted to the main thread later, after `adapter` below is
	            // assigned, so its notifyDataSetChanged has an adapter. An AsyncTask instance can
	            // run only once, so this line must run at most once per activity.
	            contactLoader.execute(contacts);
            }
            
            // The adapter reads the `contacts` field directly, so later replacing the list only
            // needs notifyDataSetChanged.
            adapter = new DuplicateContactAdapter();
            listView.setAdapter(adapter);
        }catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one used when launching the merge screen.
        if(requestCode==100&&resultCode==RESULT_OK&&dataService!=null){
            // `verified` keeps the filtered list, and `contacts` is reset to the full payload list
            // so every payload entry is written back. For example, with payload A, B, C, verified
            // A, B and B unchecked, only A gets added=true and C keeps its old flag. contains()
            // finds the same map objects because the loader kept the payload maps themselves.
            List<Map<String, Object>> verified = contacts;
            contacts = (ArrayList<Map<String, Object>>)task.payload.get("contacts");

        	for(int i=0;i<contacts.size();i++){
        		Map<String, Object> contact = contacts.get(i);
        		String rawId = ""+contact.get("_id");
        		// Only verified contacts the user left checked are marked added; others keep their
        		// previous flag.
        		if(!excludedRawIds.contains(rawId) && verified.contains(contact)){
        			contact.put("added", true);
        		}
        			
        	}
        	
            // An exclusion record is written only if the user unchecked at least one contact.
            if(excludedRawIds.size()>0){
            	saveExcludedDuplicate();
            }
            dataService.updateTask(task, true, 6);
			EdoDialogHelper.toast(R.string.done);
        	finish();
        }
    }
    

	/**
	 * Runs on the payload snapshot and returns the contacts whose current raw rows still agree
	 * with it. The maps are changed in place, because a "v2" entry is added to each.
	 */
	AsyncTask<List<Map<String, Object>>, Void, List<Map<String,Object>>> contactLoader  = new AsyncTask<List<Map<String,Object>>, Void, List<Map<String,Object>>>() {
    
    		// keeps only the contacts whose raw data still has a matching name and an unchanged company
    		@Override
    	    protected List<Map<String, Object>> doInBackground(List<Map<String, Object>>... params) {
    	    	List<Map<String, Object>> checkedContacts = new ArrayList<Map<String, Object>>();
    	    	List<Map<String, Object>> oringialContacts = params[0];
    	    	for(Map<String, Object> c:oringialContacts){
    	    		// The id is turned into a string, so a missing "_id" becomes "null".
    	    		String rawId = ""+c.get("_id");
    	    		
    	    		// A key absent from the payload leaves its name part null for the comparisons
    	    		// below.
    	    		String firstName = null;
                    if(c.containsKey("vnd.android.cursor.item/name_given_name")){
                    	firstName = ""+c.get("vnd.android.cursor.item/name_given_name");
                    }
                    String suffix = null;
                    if(c.containsKey("vnd.android.cursor.item/name_middle_name")){
                    	suffix = ""+c.get("vnd.android.cursor.item/name_middle_name");
                    }
                    
                    String lastName = null;
                    if(c.containsKey("vnd.android.cursor.item/name_family_name")){
                    	lastName = ""+c.get("vnd.android.cursor.item/name_family_name");
                    }
                    
                    String myCompany = null;
                    if(c.containsKey(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)){
                    	myCompany = ""+c.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    }
                    
        	    	// Fetches the raw contact's current data rows, one map per row keyed by column
        	    	// name.
        	    	List<Map<String, Object>> rawContacts = EdoContactHelper.getRawContactByRawId(rawId, false);
        	    	boolean nameMatched = false;
        	    	// Starts true, so a raw contact with no organization rows passes the company
        	    	// check.
        	    	boolean allCompanySame = true;
        			for(Map<String, Object> rawData:rawContacts){
        				String mineType = (String)rawData.get("mimetype");
        				if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mineType)){
        					// In StructuredName rows, data2, data5 and data3 hold the given,
        					// middle and family names. They are compared with the payload's given,
        					// middle and family values.
        					String currFirstName = (String)rawData.get("data2");
	                    	String currSuffix = (String)rawData.get("data5");
	                    	String currLastName = (String)rawData.get("data3");
	                    	if(EdoUtilities.isStringEqual(firstName, currFirstName)&&EdoUtilities.isStringEqual(lastName, currLastName)
	                    			&&EdoUtilities.isStringEqual(suffix, currSuffix)){
	                    		// One matching name row is enough.
	                    		nameMatched = true;
	                    	}
                    		
        				}else if(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mineType)){
                    		// The current company string is built by the helper from the
                    		// Organization company (data1) and title (data4) columns.
                    		String currCompany = EdoContactHelper.getOrganization((String)rawData.get("data1"), (String)rawData.get("data4"));
        					if(!EdoUtilities.isStringEqual(myCompany, currCompany)){
        						allCompanySame = false;
        						// The first differing organization row rejects the contact, so
        						// scanning stops.
        						break;
        					}
        				}
        			}
        			if(nameMatched&&allCompanySame){
        				// The fresh rows are stored under "v2" on the payload map. The detail view
        				// then shows current data instead of the snapshot fields.
        				c.put("v2", rawContacts);
        				checkedContacts.add(c);
        			}
    	    	}
    	    	
    	    	
    	    	
                return checkedContacts;
    	    }
    	    
    	    @Override
    	    protected void onPreExecute() {
    	    	// Shown before background work starts and dismissed in showDuplicates.
    	    	loadingDialog.show(getSupportFragmentManager(), "loading");
    	    }
    	    
    	    @Override
    	    protected void onPostExecute(List<Map<String, Object>> result) {
    	    	showDuplicates(result);
    	    }
    	    
    	    protected void showDuplicates(List<Map<String, Object>> filter){
    	    	// The activity may be gone by the time the background check finishes.
    	    	if(destroyed)
    	    		return;
    	    	// From here on the list, the count and the merge button all work on the verified
    	    	// subset.
    	    	contacts = filter;
                loadingDialog.dismiss();
                adapter.notifyDataSetChanged();
                // Fewer than two verified contacts leaves nothing to merge. The footer is hidden,
                // and acknowledging the alert discards the task. For example, payload A, B, C with
                // only A verified shows "1 DUPLICATE".
                if(contacts.size()<2){
                	if(footerView!=null){
                		footerView.setVisibility(View.GONE);
                	}
                	EdoDialogHelper.alert(DuplicateContactActivity.this, getString(R.string.contact_cannot_be_found),
                			getString(R.string.contact_has_changed_msg), new SimpleFragmentDialogCallback(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dataService.taskDiscard(task);
							finish();
						}
                		
                	});
                	duplicatesText.setText(""+contacts.size() + " DUPLICATE");
                }else{
                	duplicatesText.setText(""+contacts.size() + " DUPLICATES");
                }
    	    	
    	    };
    	    
	};

    @Override
    public void onClick(View v) {
    	int id = v.getId();
        if(id == R.id.activity_duplicate_contact_merge_all_btn){
        	// Merge-all is reached only as a non-premium user here, who is sent to the premium
        	// page with featureId 2.
        	if(isPremium){
        		EdoLog.e(TAG,"premium user should has no such task");
        	}else{
        		Intent premiumIntent = new Intent(this,PremiumWebActivity.class);
        		premiumIntent.putExtra("featureId", 2);
        		startActivity(premiumIntent);
        	}
        	
        	
        }else if(id == R.id.activity_duplicate_contact_merge_btn){
        	// Collects the verified contacts that are still checked. At least two are needed: with
        	// 3 rows and 2 unchecked, only 1 id remains and the alert shows.
        	ArrayList<String> rawIds = new ArrayList<String>();
        	for(int i=0;i<contacts.size();i++){
            	String rawId =""+contacts.get(i).get("_id");
            	if(!excludedRawIds.contains(rawId)){
            		rawIds.add(rawId);
            	}
            }
        	if(rawIds.size()>1){
        		Intent intent = new Intent(this, SmartMergeStep2Activity.class);
        		intent.putExtra("rawIds", rawIds);
                // The result comes back in onActivityResult with code 100.
                startActivityForResult(intent, 100);
        	}else{
        		EdoDialogHelper.alert(this, "Please select the contacts to merge");
        	}
        	
        }else if(id == R.id.common_task_detail_back_btn){
        	finish();
        }else if(id == R.id.common_task_detail_btn1){
        	QuickActionsHelper.share(this, task.getShareContent(null),null);
        }else if(id == R.id.common_task_detail_btn2){
            Intent intent = new Intent(DuplicateContactActivity.this, RecipeDetailActivity.class);
            intent.putExtra("TASK_ID", taskId);
            intent.putExtra("TASK_TYPE", task.taskType);
            startActivity(intent);
        }else if(id == R.id.common_task_detail_btn3){
        	// Archiving always saves an exclusion record, even when nothing was unchecked, and
        	// sets the task-level "added" flag to false before saving the task.
        	EdoDialogHelper.confirm(this, "Move this card to the History view?",new SimpleFragmentDialogCallback(){
        		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==DialogInterface.BUTTON_POSITIVE){
						saveExcludedDuplicate();
			        	task.payload.put("added", false);
			        	dataService.updateTask(task, true, 6);
						EdoDialogHelper.toast(R.string.done);
			        	finish();
					}
					
				}
            });
        }else if(id == R.id.common_task_detail_btn4){
        	EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_this_task, new SimpleFragmentDialogCallback(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==DialogInterface.BUTTON_POSITIVE){
						// taskReject reports success as a boolean. On failure an alert is shown,
						// and the screen still closes once it is dismissed.
						if(dataService.taskReject(task, true)){
							EdoDialogHelper.toast(R.string.done);
			            	finish();
			            }else{
			            	EdoDialogHelper.alert(DuplicateContactActivity.this, getString(R.string.fail), null, new SimpleFragmentDialogCallback(){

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
        }else if(id == R.id.common_task_detail_tip_btn){
            if (task==null){
                //no task currently for merging contact
                return;
            }
            // ActivityUtils builds the destination from the task, and nothing happens if it
            // returns null.
            Intent intent = ActivityUtils.getIntent(this, task);
            if (intent!=null) {
                // CLEAR_TOP brings an existing instance of the target to the front instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent) ;
                finish();
            }
        }
    }
    
    /**
     * Records the task-level name, organization and account in the exclusion table. Each null
     * value is stored as an empty string. The record describes the whole task and not individual
     * raw ids.
     */
    private void saveExcludedDuplicate(){
    	Object name = task.payload.get("name");
    	Object company = task.payload.get("organization");
    	Object sourceName = task.payload.get("sourceName");
    	Object accountType = task.payload.get("accountType");
    	ContentValues values = new ContentValues();
    	values.put("contact_name", name==null?"":name.toString());
    	values.put("company", company==null?"":company.toString());
    	values.put("account_name", sourceName==null?"":sourceName.toString());
    	values.put("account_type", accountType==null?"":accountType.toString());
    	EdoContactDuplicateExcludedDAL.insert(values);
    }
    
    /**
     * Binds `contacts` to expandable rows that share SmartMergeStep1Activity.ViewHolder. Header
     * taps, checkbox taps and detail-footer taps all come back to this adapter's onClick.
     */
    class DuplicateContactAdapter extends BaseAdapter implements View.OnClickListener{
    	
    	/**
    	 * Keyed by raw id. Only non-null photos are stored, so a contact without a photo starts a
    	 * new background load each time its row is bound.
    	 */
    	HashMap<String, Bitmap> photoCache ;
    	/**
    	 * Expansion is tracked by list position, because recycled row views cannot hold it.
    	 * getView restores it for each row.
    	 */
    	HashSet<Integer> expandedPositions;
    	
    	public DuplicateContactAdapter() {
    		photoCache = new HashMap<String, Bitmap>();
    		expandedPositions = new HashSet<Integer>();
		}

        @Override
        public int getCount() {
            return contacts==null?0:contacts.size();
        }

        @Override
        public Object getItem(int arg0) {
            return contacts.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
        
        @Override
        public void onClick(View v) {
        	int id = v.getId();
        	// The header's tag is the row's holder, set in getView, and holder.position is the row
        	// it currently shows.
        	if(id == R.id.item_contact_single_header){
                final SmartMergeStep1Activity.ViewHolder holder = (SmartMergeStep1Activity.ViewHolder)v.getTag();
        		if(holder.detailView.getVisibility()==View.VISIBLE){
        			holder.detailView.setVisibility(View.GONE);
        			expandedPositions.remove(holder.position);
        		}else{
        			// The detail view is filled only when the row expands. The fresh "v2" rows
        			// from the loader are used when present, otherwise the flat payload fields.
        			Map<String, Object> c=contacts.get(holder.position);
        			boolean added = false;
                	if(c.containsKey("v2")){
                		List<Map<String, Object>> rawContacts = (List<Map<String, Object>>)c.get("v2");
                		if(rawContacts!=null){
                			added = true;
                			addContactItems((ViewGroup)holder.detailView, rawContacts);
                		}
                	}
                	if(!added){
                		addContactFields((ViewGroup) holder.detailView, c);
                	}

        			holder.detailView.setVisibility(View.VISIBLE);
        			
        			// Posted so the scroll runs after the list lays out the expanded row. Row 0 is
        			// not scrolled.
        			AQUtility.post(new Runnable() {
						
						@Override
						public void run() {
							if(holder.position>0){
								listView.smoothScrollToPosition(holder.position);
							}
						}
					});
        			expandedPositions.add(holder.position);
        		}
        	}else if(id==R.id.item_contact_single_delete_btn){
        		// The tapped view's parent carries the row holder, since getView tags both the
        		// header and detail views with it.
        		final SmartMergeStep1Activity.ViewHolder tag = (SmartMergeStep1Activity.ViewHolder)((View)v.getParent()).getTag();
        		final Map<String, Object> c=contacts.get(tag.position);
        		final String rawId = ""+c.get("_id");
            	EdoDialogHelper.confirm(DuplicateContactActivity.this, "Are you sure you want to delete this contact?",new SimpleFragmentDialogCallback(){

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					if(which==DialogInterface.BUTTON_POSITIVE){
    						// Removes the contact from the displayed list and from the exclusions,
    						// then deletes the raw contact from the device. With 3 contacts, one
    						// unchecked, deleting another leaves size 2, so the count is 2 - 1 = 1
    						// and shows "1 DUPLICATE". With one or none left, the task is
    						// discarded instead.
    						contacts.remove(c);
    						excludedRawIds.remove(rawId);
    						EdoContactHelper.deleteRawContactByRawId(rawId);
    						if(contacts.size()>1){
    							int total = contacts.size()-excludedRawIds.size();
    							if(total<2){
    		                		duplicatesText.setText(""+total + " DUPLICATE");
    		                	}else{
    		                		duplicatesText.setText(""+total + " DUPLICATES");
    		                	}
    							notifyDataSetChanged();
    						}else{
    							dataService.taskDiscard(task);
    							EdoDialogHelper.toast(R.string.contact_no_longer_duplicates);
    							finish();
    						}
    					}
    					
    				}
                });
        	
        	}else if(id == R.id.item_contact_single_checked){
        		// The checkbox tag is the row's raw id, set in getView. Checking removes the id
        		// from the exclusions and unchecking adds it, then the count is recomputed. For
        		// example, 4 rows with 1 unchecked shows "3 DUPLICATES".
        		CheckBox box = (CheckBox)v;
        		String rawId = (String)v.getTag();
        		if(box.isChecked()){
        			excludedRawIds.remove(rawId);
        		}else{
        			excludedRawIds.add(rawId);
        		}
        		
        		int total = contacts.size()-excludedRawIds.size();
        		if(total<2){
            		duplicatesText.setText(""+total + " DUPLICATE");
            	}else{
            		duplicatesText.setText(""+total + " DUPLICATES");
            	}
        	}
        }
        
        @Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
        	final SmartMergeStep1Activity.ViewHolder holder;
        	// Listeners and the checkbox mode are set once, when the row is inflated. Later binds
        	// reuse the holder stored in the tag.
        	if(convertView==null){
        		holder = new SmartMergeStep1Activity.ViewHolder();
	        	convertView = getLayoutInflater().inflate(R.layout.item_contact_single_expandable, null);
	        	holder.title = (TextView) convertView.findViewById(R.id.item_contact_single_title);
	        	holder.profilePic = (EdoImageView2)convertView.findViewById(R.id.item_contact_single_profilepic);
	        	holder.detailView = convertView.findViewById(R.id.item_contact_single_detail);
	        	holder.headerView = convertView.findViewById(R.id.item_contact_single_header);
	        	holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_contact_single_checked);
	        	
	        	holder.headerView.setOnClickListener(this);
	        	
	        	if(hasFooter){
            		holder.checkBox.setOnClickListener(this);
	            }else{
	            	holder.checkBox.setEnabled(false);
	            }
	        	convertView.setTag(holder);
        	}else{
        		holder = (SmartMergeStep1Activity.ViewHolder)convertView.getTag();
        	}
        	
        	Map<String, Object> c=contacts.get(position);
        	
        	// The display name is stored under the StructuredName mimetype key. An empty or
        	// missing name falls back to the system's unknown-name string.
        	String contactName = (String)c.get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        	
        	if(TextUtils.isEmpty(contactName)){
        		holder.title.setText(android.R.string.unknownName);
        	}else{
        		holder.title.setText(contactName);
        	}
        	
        	
            final String rawId = ""+c.get("_id");
            // A cached photo is shown at once. Otherwise a placeholder is set and a background
            // load starts. When it finishes, the photo is cached and the whole list rebinds, so
            // whichever row now shows this raw id reads it from the cache. The photo is never set
            // on a possibly recycled view directly.
            if(photoCache.containsKey(rawId)){
            	Bitmap bitmap = photoCache.get(rawId);
            	holder.profilePic.setImageBitmap(bitmap);
            }else{
            	holder.profilePic.setImageResource(R.drawable.emptyprofilepic);
    	        new AsyncTask<String, Void, Bitmap>(){
    	
    		    	@Override
    		    	protected Bitmap doInBackground(String... params) {
    		    		return EdoContactHelper.getPhotoByRawContactId(rawId);
    		    	}
    		    	
    		    	@Override
    		    	protected void onPostExecute(Bitmap result) {
    		    		applyPhoto(result);
    		    	};
    		    	
    		    	protected void applyPhoto(Bitmap photo){
    		    		if(photo!=null){
    		    			photoCache.put(rawId, photo);
    		    			notifyDataSetChanged();
    		    		}
    		    	};
    		    	
    		    }.execute(rawId);
            }
            
            
            
        	// Only the visibility is restored here. The detail content is rebuilt when the header
        	// is tapped to expand.
        	if(expandedPositions.contains(position)){
        		holder.detailView.setVisibility(View.VISIBLE);
        	}else{
        		holder.detailView.setVisibility(View.GONE);
        	}
        	
        	// With the footer, the checkbox shows selection, checked unless excluded. Without it,
        	// the checkbox shows the stored "added" flag, and a missing or non-Boolean value shows
        	// as unchecked.
        	if(hasFooter){
        		holder.checkBox.setChecked(!excludedRawIds.contains(rawId));
        	}else{
        		Object isAdded = c.get("added");
        		if(isAdded!=null&& isAdded instanceof Boolean){
        			holder.checkBox.setChecked((Boolean)isAdded);
        		}else{
        			holder.checkBox.setChecked(false);
        		}
        	}
        	//bind data to view
        	holder.position = position;
        	holder.headerView.setTag(holder);
        	holder.detailView.setTag(holder);
        	holder.checkBox.setTag(rawId);
        	return convertView;
        }
        
        
        
        /**
         * Sorts the rows in place and clears the container, but first takes its last child as the
         * footer button, so the container must already hold that button. A type header is added
         * whenever a row's mimetype differs from the previous row's. With a footer, the button is
         * re-added and clickable. Otherwise it comes back, disabled and labelled "No items", only
         * when no row was shown.
         */
        private final void addContactItems(ViewGroup parentView, List<Map<String, Object>> contactItems){
        	
        	Activity activity = DuplicateContactActivity.this;
        	
        	Collections.sort(contactItems,EdoContactHelper.getContactItemComparator());
        	View footer = null;
        	footer = parentView.getChildAt(parentView.getChildCount()-1);
        	parentView.removeAllViews();
        	String lastContentType = "";
            for(Map<String, Object> m:contactItems){
            	try{
	        		String mineType = (String)m.get("mimetype");
	            	// The helper returns the label at index 0 and the value at index 1. Rows with
	            	// no value are skipped, and an empty label hides the title.
	            	String[] strArray = EdoContactHelper.getContactItemValues(activity, m);
	            	//skip empty value
	            	if(TextUtils.isEmpty(strArray[1]))
	            		continue;
	                View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
	                TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
	                TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
	                crtValue.setText(strArray[1]);
	                if(TextUtils.isEmpty(strArray[0]))
	                	crtTitle.setVisibility(View.GONE);
	                else
	                	crtTitle.setText(strArray[0]);
	                boolean isSameContentType = lastContentType.equals(mineType);
	                lastContentType = mineType;
	                if(!isSameContentType){
	                	//add header view
	                	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
	                	parentView.addView(header);
	                	header.setText(EdoContactEnumConvert.getMineTypeName(mineType));
	                }
	                parentView.addView(itemView);
	                
            	}catch (Exception e) {
            		e.printStackTrace();
	            }
            }
            
            if(hasFooter){
            	parentView.addView(footer);
            	footer.setOnClickListener(this);
            }else{
            	//add no items here
            	if(parentView.getChildCount()==0){
            		parentView.addView(footer);
            		footer.setEnabled(false);
            		((Button)footer).setText("No items");
            	}
            }
            
        }
        
        /**
         * Fallback detail view built from the flat payload keys. It shows at most one value each,
         * in a fixed order: phone, email, IM, website, organization, note. Each present type gets
         * its own header.
         */
        private final void addContactFields(ViewGroup parentView, Map<String, Object> m){
        	
        	Activity activity = DuplicateContactActivity.this;
        		
        	
        	parentView.removeAllViews();
        	
        	
            if(m.containsKey(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
            	
            	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
            	parentView.addView(header);
            	header.setText(EdoContactEnumConvert.getMineTypeName(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
            	
            	View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
            	TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
            	TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
            	
            	String strType = (String)m.get("vnd.android.cursor.item/phone_v2_type");
            	String strValue = (String)m.get("vnd.android.cursor.item/phone_v2");
    			crtValue.setText(strValue);
            	
            	// A missing or non-numeric type value throws here, and the label is then hidden.
            	try{
    	        	int type= Integer.parseInt(strType);
    	        	type = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
    	        	crtTitle.setText(type);
            	}catch (Exception e) {
    				crtTitle.setVisibility(View.GONE);
    			}
            	parentView.addView(itemView);
            }
            if(m.containsKey(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)){
            	
            	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
            	parentView.addView(header);
            	header.setText(EdoContactEnumConvert.getMineTypeName(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE));
            	
            	View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
            	TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
            	TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
            	
            	String strType = (String)m.get(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE+"_type");
            	String strValue =(String) m.get(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    			crtValue.setText(strValue);
            	
            	try{
    	        	int type= Integer.parseInt(strType);
    	        	type = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(type);
    	        	crtTitle.setText(type);
            	}catch (Exception e) {
    				crtTitle.setVisibility(View.GONE);
    			}
            	parentView.addView(itemView);
            }
            if(m.containsKey(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)){
            	
            	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
            	parentView.addView(header);
            	header.setText(EdoContactEnumConvert.getMineTypeName(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE));
            	
            	View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
            	TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
            	TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
            	
            	String strValue = (String)m.get(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
            	String strType = (String)m.get(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE+"_data5");
    			crtValue.setText(strValue);
            	
            	try{
    	        	int type= Integer.parseInt(strType);
    	        	String typeName = getString(ContactsContract.CommonDataKinds.Im.getProtocolLabelResource(type));
    	        	// Protocol -1 is the custom IM protocol. Its name from the "_data6" key is
    	        	// appended, giving text like "label(name)".
    	        	if(type==-1){
    	        		String customName = (String)m.get(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE+"_data6");
    	        		typeName = String.format("%s(%s)", typeName,customName);
    	        	}
    	        	crtTitle.setText(typeName);
            	}catch (Exception e) {
    				crtTitle.setVisibility(View.GONE);
    			}
            	parentView.addView(itemView);
            }
            if(m.containsKey(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)){
            	
            	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
            	parentView.addView(header);
            	header.setText(EdoContactEnumConvert.getMineTypeName(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE));
            	
            	View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
            	TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
            	TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
            	
            	
            	// Concatenating with "" turns a null value into the text "null".
            	String strValue = m.get(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)+"";
    			crtValue.setText(strValue);
    			crtTitle.setVisibility(View.GONE);
            	parentView.addView(itemView);
            }
            if(m.containsKey(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)){
            	
            	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
            	parentView.addView(header);
            	header.setText(EdoContactEnumConvert.getMineTypeName(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE));
            	
            	View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
            	TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
            	TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
            	
            	
            	String strValue = m.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)+"";
    			crtValue.setText(strValue);
    			crtTitle.setVisibility(View.GONE);
            	parentView.addView(itemView);
            	
            	
            }
            if(m.containsKey(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)){
            	
            	TextView header = (TextView) activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail_header, null);
            	parentView.addView(header);
            	header.setText(EdoContactEnumConvert.getMineTypeName(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE));
            	
            	View itemView = activity.getLayoutInflater().inflate(R.layout.item_contact_view_detail, null);
            	TextView crtTitle = (TextView)itemView.findViewById(R.id.item_contact_view_detail_title_txt);
            	TextView crtValue = (TextView)itemView.findViewById(R.id.item_contact_view_detail_value_txt);
            	
            	
            	String strValue = m.get(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)+"";
    			crtValue.setText(strValue);
    			crtTitle.setVisibility(View.GONE);
            	parentView.addView(itemView);
            	
            	
            }
            
            
        }
        
    }
    
    
    
    
}
