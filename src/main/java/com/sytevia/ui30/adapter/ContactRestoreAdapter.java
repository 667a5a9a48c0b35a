/*
 * Lists contacts that can be restored, where each item is either a ContentValues row or a JSON
 * object describing a merged group. The user checks rows to pick them, and checked rows are
 * tracked by position in checkedPositions. Items whose unique ID is already recorded as restored
 * are filtered out as they are added. Every refresh goes through the overridden
 * notifyDataSetChanged, which sorts items by name first. Each selection change reports the checked
 * count to ContactRestoreActivity.onItemSelectedChanged.
 */
package com.sytevia.ui30.adapter;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.dal.EdoContactRestoredDAL;
import com.sytevia.gear.R;
import com.sytevia.ui30.ContactRestoreActivity;
import com.sytevia.utils.EdoUtilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactRestoreAdapter<T> extends BaseAdapter implements
		View.OnClickListener {
	final String TAG = ContactRestoreAdapter.class.getSimpleName();
	ContactRestoreActivity activity;
	ArrayList<T> items;
	Set<Integer> checkedPositions;
	SimpleDateFormat dateFormat;
	/**
	 * Loaded once from EdoContactRestoredDAL when the adapter is built, so restores recorded later
	 * are not seen here.
	 */
	Set<String> restoredIds;

	public ContactRestoreAdapter(ContactRestoreActivity activity) {
		this.activity = activity;
		this.checkedPositions = new HashSet<Integer>();

		this.items = new ArrayList<T>();
		dateFormat = new SimpleDateFormat(EdoUtilities.getLongDateFormat(false),
				Locale.US);
		this.restoredIds = EdoContactRestoredDAL.query();
	}

	/**
	 * Reads "EDOUniqueID" from either item type and skips the item if that ID is in restoredIds.
	 * It does not refresh the list.
	 */
	public void addData(T obj) {
		String mergedID = "";
		if (obj instanceof ContentValues) {
			ContentValues contentValues = (ContentValues) obj;
			mergedID = contentValues.getAsString("EDOUniqueID");
		} else if (obj instanceof JSONObject) {
			JSONObject contact = (JSONObject) obj;
			mergedID = contact.optString("EDOUniqueID");
		}

		if (!this.restoredIds.contains(mergedID)) {
			this.items.add(obj);
		}
	}

	public Collection<T> getData() {
		// Returns the backing list itself, so changes made through it affect what the adapter
		// shows.
		return this.items;
	}

	public Collection<T> getCheckedItems() {
		ArrayList<T> list = new ArrayList<T>();
		for (int position : checkedPositions) {
			list.add(this.items.get(position));
		}

		return list;
	}

	public void selectAll(boolean checked) {
		checkedPositions.clear();
		if (checked) {
			for (int i = 0; i < this.items.size(); i++) {
				checkedPositions.add(i);
			}
		}
		// The activity receives the new count, which is 0 after clearing and items.size() after
		// checking all.
		this.activity.onItemSelectedChanged(checkedPositions.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = items.get(position);

		RestoreViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_contact_duplicate_restore, null);
			// Only new views get the listener, because recycled views already have it.
			convertView.setOnClickListener(this);

			holder = new RestoreViewHolder();
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.item_duplicate_contact_restore_checked);
			holder.titleTxt = (TextView) convertView
					.findViewById(R.id.item_duplicate_contact_restore_title);
			holder.subTitleTxt = (TextView) convertView
					.findViewById(R.id.item_duplicate_contact_restore_subtitle);
			convertView.setTag(holder);
		} else {
			holder = (RestoreViewHolder) convertView.getTag();
		}

		// ContentValues rows set only the title, leaving the subtitle as inflated or recycled.
		if (item instanceof ContentValues) {
			ContentValues row = (ContentValues) item;
			String name = row.getAsString("contact_name");
			holder.titleTxt.setText(name);
		} else if (item instanceof JSONObject) {
			JSONObject row = (JSONObject) item;
			String name = row.optString("name");
			JSONArray array = row
					.optJSONArray("contacts");
			int size = array.length();

			// The title is the name followed by the group size, so a name "A" with 3 contacts
			// shows "A(3)".
			holder.titleTxt.setText(String.format(Locale.US, "%s(%d)", name,
					size));

			// completedDate is used directly as milliseconds. A value of 0, or a missing value,
			// hides the subtitle.
			long mergedDate = row.optLong("completedDate");

			if (mergedDate == 0) {
				holder.subTitleTxt.setVisibility(View.GONE);
			} else {
				holder.subTitleTxt.setVisibility(View.VISIBLE);
				holder.subTitleTxt.setText("Merged at "
						+ dateFormat.format(new Date(mergedDate)));
			}
		}

		holder.checkBox.setChecked(checkedPositions.contains(position));
		convertView.setTag(R.id.position, position);
		return convertView;
	}

	static class RestoreViewHolder {
		public TextView titleTxt;
		public TextView subTitleTxt;
		public CheckBox checkBox;
	}

	/**
	 * Sort by name in ascending sequence, ignoring case.
	 * 
	 */
	class RestoredNameComparator implements Comparator<T> {
		/**
		 * rhs is cast to the type of lhs, so all items in the list must be of one type. A
		 * ContentValues with no contact_name compares as "", and optString gives "" for a missing
		 * JSON name.
		 */
		@Override
		public int compare(T lhs, T rhs) {
			String leftName = "";
			String rightName = "";

			if (lhs instanceof ContentValues) {
				ContentValues left = (ContentValues) lhs;
				ContentValues right = (ContentValues) rhs;
				leftName = left.getAsString("contact_name") == null ? "" : left.getAsString("contact_name");
				rightName = right.getAsString("contact_name") == null ? "" : right.getAsString("contact_name");
			} else if (lhs instanceof JSONObject) {
				JSONObject left = (JSONObject) lhs;
				JSONObject right = (JSONObject) rhs;
				leftName = left.optString("name");
				rightName = right.optString("name");
			}

			return leftName.compareToIgnoreCase(rightName);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorts items on every refresh, including the refreshes triggered by selectAll and
		// onClick.
		Collections.sort(this.items, new RestoredNameComparator());
		super.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Reads the keyed position tag set in getView, then toggles that position.
		int position = (Integer) v.getTag(R.id.position);
		if (this.checkedPositions.contains(position)) {
			this.checkedPositions.remove(position);
		} else {
			this.checkedPositions.add(position);
		}

		this.activity.onItemSelectedChanged(checkedPositions.size());
		notifyDataSetChanged();
	}
}
