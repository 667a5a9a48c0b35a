/*
 * Backs a list of duplicate-contact groups, each a map with a name, a duplicate count and a list
 * of contact maps, and tracks which row positions are selected. Selection starts with every
 * position except those whose EDOUniqueID is in the excluded list. setData, selectAll and checkbox
 * clicks rebuild or edit that set, and selectAll and checkbox clicks report its size to the
 * registered callback. getView fills recycled rows and loads a group's photo off the main thread
 * into a per-adapter cache, redrawing once it arrives. Row clicks open either the system contact
 * page or a list of the group's contacts, depending on itemCheckable and on how many of the
 * group's contacts still exist.
 */
package com.sytevia.ui30.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.EdoImageView2;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.DuplicateContactPremiumActivity;
import com.sytevia.ui30.DuplicateContactPremiumListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DuplicateContactsAdapter extends BaseAdapter implements View.OnClickListener{

	DuplicateContactPremiumActivity activity;
	List<Map<String, Object>> items;
	/**
	 * Holds row indices, not items, so the indices are only valid while items keeps the same order
	 * and length; setData resets them for that reason.
	 */
	Set<Integer> selectedPositions;
	IEdoDataCallback itemSelectListener;
	/**
	 * Read only when a row view is first inflated, so setItemCheckable must be called before rows
	 * are created for the checkbox listener to be attached.
	 */
	boolean itemCheckable;
	/**
	 * Photos keyed by the contact_id string of a group's first contact; filled only by the
	 * background loader and never evicted here.
	 */
	HashMap<String, Bitmap> photoCache;

	public DuplicateContactsAdapter(DuplicateContactPremiumActivity activity, Map<String, Object> data) {
		this.activity = activity;
		// The map must hold a non-null duplicates list, since items.size() is called on it below.
		this.items = (List<Map<String, Object>>) data.get("duplicates");
		List<Integer> excluded = (List<Integer>) data.get("excluded");
		selectedPositions = new HashSet<Integer>();
		photoCache = new HashMap<String, Bitmap>();
		for(int i = 0; i < items.size(); i ++){
			Map<String, Object> dup = items.get(i);
			// Example: with three groups and excluded holding the EDOUniqueID of group 1, the
			// selected set becomes {0, 2}; a null excluded list selects every group.
			if(excluded != null && excluded.contains(dup.get("EDOUniqueID"))){
				continue;
			}
			selectedPositions.add(i);
		}

	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DuplicateContactsViewHolder holder;
		if(convertView == null){
			holder = new DuplicateContactsViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_contact_duplicates, null);
			holder.photo = (EdoImageView2) convertView.findViewById(R.id.item_duplicate_contact_duplicates_profilepic);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_duplicate_contact_duplicates_checked);
			holder.title = (TextView) convertView.findViewById(R.id.item_duplicate_contact_duplicates_title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_duplicates_subtitle);
			if(itemCheckable){
				holder.checkBox.setOnClickListener(this);
			}
			convertView.setOnClickListener(this);
			holder.checkBox.setClickable(itemCheckable);
			// The holder goes under the R.id.holder key because the plain tag holds the row
			// position, which onClick reads.
			convertView.setTag(R.id.holder, holder);
		}else{
			holder = (DuplicateContactsViewHolder)convertView.getTag(R.id.holder);
		}
		Map<String, Object> item = items.get(position);

		holder.title.setText("" + item.get("name"));
		holder.subtitle.setText(String.format("%s duplicates found", item.get("duplicateCount")));
		// Checked state comes from selectedPositions rather than from the recycled view, so a
		// reused row never keeps the previous row's state.
		holder.checkBox.setChecked(selectedPositions.contains(position));
		// The checkbox carries its own position tag so that a click on it can be mapped back to
		// its row.
		holder.checkBox.setTag(Integer.valueOf(position));

		List<Map<String, Object>> contacts = (List<Map<String, Object>>)item.get("contacts");
		if(contacts.size() == 0){
			holder.photo.setImageResource(R.drawable.emptyprofilepic);
		}else{
			// Only the first contact's id serves as the cache key and load argument, even when the
			// photo entry is found on a later contact.
			final String contactId = "" + contacts.get(0).get("contact_id");
			if(!photoCache.containsKey(contactId)){
				holder.photo.setImageResource(R.drawable.emptyprofilepic);
				// Starts at most one load per bind: the loop stops at the first contact with a
				// photo data entry, and no load starts if none has one.
				for (int i = 0, j = contacts.size(); i < j; i++) {
					if(contacts.get(i).containsKey("vnd.android.cursor.item/photo")){
						new AsyncTask(){

							@Override
							protected Object doInBackground(Object... params) {
								String contactId = ((String[])params)[0];
								return loadPhoto(contactId);
							}

							@Override
							protected void onPostExecute(Object result) {
								Bitmap photo = (Bitmap)result;
								displayPhoto(photo);
							}

							protected Bitmap loadPhoto(  String id){
								return EdoContactHelper.getPhotoByContactId(id);
							}

							// A null bitmap is not cached, so the placeholder stays and the next
							// bind of this row starts another load; a non-null one triggers a
							// redraw that takes the cached branch.
							protected void displayPhoto(Bitmap photo){
								if(photo != null){
									photoCache.put(contactId, photo);
									DuplicateContactsAdapter.this.notifyDataSetChanged();
								}
							}

						}.execute(new String[]{contactId});
						break;
					}
				}
			}else{
				Bitmap photo = photoCache.get(contactId);
				holder.photo.setImageBitmap(photo);
			}
		}
		// The position tag is reset on every bind so recycled rows report their current position
		// to onClick.
		convertView.setTag(Integer.valueOf(position));
		return convertView;
	}

	/**
	 * Replaces the list and selects every new position; passing null empties the adapter.
	 */
	public void setData(List<Map<String, Object>> data){
		items = data;
		selectedPositions.clear();
		if(data != null){
			for(int i = 0; i < data.size(); i ++){
				selectedPositions.add(i);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * The result follows the HashSet's iteration order, not row order.
	 */
	public List<Map<String, Object>> getSelectedItems(){
		List<Map<String, Object>> selectedItems = new ArrayList<Map<String, Object>>();
		for(int selectedIndex : selectedPositions){
			selectedItems.add(items.get(selectedIndex));
		}
		return selectedItems;
	}

	public List<Map<String, Object>> getUnselectedItems(){
		List<Map<String, Object>> unselectedItems = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < items.size(); i ++){
			if(!selectedPositions.contains(i)){
				unselectedItems.add(items.get(i));
			}
		}
		return unselectedItems;
	}

	public void selectAll(boolean select){
		selectedPositions.clear();
		if(select){
			if(items != null){
				for(int i = 0; i < items.size(); i ++){
					selectedPositions.add(i);
				}
			}
		}
		if(itemSelectListener != null){
			// Reports code 0 with the new selection count, including 0 after clearing.
			itemSelectListener.callback(0, selectedPositions.size());
		}

		notifyDataSetChanged();
	}

	private void setItemSelected(int position, boolean add){
		if(add){
			selectedPositions.add(position);
		}else{
			// The int is boxed, so this removes that position value from the set.
			selectedPositions.remove(position);
		}
		if(itemSelectListener != null){
			itemSelectListener.callback(0, selectedPositions.size());
		}

		notifyDataSetChanged();
	}

	public void setItemCheckable(boolean checkable){
		itemCheckable = checkable;
	}

	public void setOnItemSelectChanged(IEdoDataCallback callback){
		itemSelectListener = callback;
	}

	@Override
	public void onClick(View v) {
		Object tagObj = v.getTag();
		// A checkbox click has already toggled its state, so isChecked is the new value to store.
		if(v.getId() == R.id.item_duplicate_contact_duplicates_checked){
			CheckBox checkbox = (CheckBox) v;
			if(tagObj != null){
				setItemSelected((Integer)v.getTag(), checkbox.isChecked());
			}
		}else if(tagObj != null){
			int position = (Integer)v.getTag();
			Map<String, Object> item = items.get(position);
			List<Map<String, String>> contacts = (List<Map<String, String>>)item.get("contacts");
			int count = contacts.size();
			// In non-checkable mode the group's contact ids are looked up in the system Contacts
			// table to see which still exist.
			if(!itemCheckable){
				Cursor c = null;
				try{
					if(count > 1){
						// Example: contact ids 5, 9 and 12 give the selection "_id in (5,9,12)".
						StringBuilder selection = new StringBuilder("_id in (");
						selection.append(contacts.get(0).get("contact_id"));
						for(int i = 1; i < count; i ++){
							selection.append(",").append(contacts.get(i).get("contact_id"));
						}
						selection.append(")");
						c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, selection.toString(), null, null);

					}else if(count == 1){
						c = activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts._ID + "=" + contacts.get(0).get("contact_id"), null, null);
					}
					// One surviving contact opens its system contact page; several open the list
					// screen with all the group's ids and names, including ones no longer found;
					// none shows an alert.
					if(c != null && c.getCount() == 1 && c.moveToNext()){
						Intent showDetail = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, c.getString(0)));
						showDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						activity.startActivity(showDetail);
					}else if(c != null && c.getCount() > 1){
						String[] names = new String[count];
						String[] ids = new String[count];
						for(int i = 0; i < count; i ++){
							ids[i] = (String)contacts.get(i).get("_id");
							names[i] = (String)contacts.get(i).get("vnd.android.cursor.item/name");
						}
						Intent showDup = new Intent(this.activity, DuplicateContactPremiumListActivity.class);
						showDup.putExtra("ids", ids);
						showDup.putExtra("names", names);
						activity.startActivity(showDup);
					}else{
						EdoDialogHelper.alert(activity, activity.getString(R.string.contact_cannot_be_found), activity.getString(R.string.contact_has_changed_msg));
					}
				}catch(Exception e){
					// Errors from the query or the launch are only printed, and finally still
					// closes the cursor.
					e.printStackTrace();
				}finally{
					if(c != null){
						c.close();
					}
				}
			}else{
				// In checkable mode a row click skips the Contacts lookup and opens the list
				// screen with the group's _id values and name entries.
				String[] names = new String[count];
				String[] ids = new String[count];
				for(int i = 0; i < count; i ++){
					ids[i] = (String)contacts.get(i).get("_id");
					names[i] = (String)contacts.get(i).get("vnd.android.cursor.item/name");
				}
				Intent showDup = new Intent(this.activity, DuplicateContactPremiumListActivity.class);
				showDup.putExtra("ids", ids);
				showDup.putExtra("names", names);
				activity.startActivity(showDup);
			}

		}
	}

	static class DuplicateContactsViewHolder{
		EdoImageView2 photo;
		CheckBox checkBox;
		TextView title;
		TextView subtitle;
	}
}
