/*
 * Lists contacts excluded from duplicate handling as ContentValues rows, each showing the contact
 * name and its account name and type. Tapping a row toggles its checkbox. setData sorts the given
 * list by name and shows it, and checked rows are kept as positions. selectAll and onClick show
 * the activity's footer while at least one row is checked and hide it when none are.
 */
package com.sytevia.ui30.adapter;

import android.content.ContentValues;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.DuplicateContactExcludedActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class DuplicateContactIgnoreAdapter extends BaseAdapter implements
		View.OnClickListener {
	static final String TAG = DuplicateContactIgnoreAdapter.class
			.getSimpleName();
	DuplicateContactExcludedActivity activity;
	/**
	 * Stays null until setData is called, and getCount returns 0 in that case.
	 */
	ArrayList<ContentValues> items;
	HashSet<Integer> checkedPositions;
	IEdoDataService dataService;

	public DuplicateContactIgnoreAdapter(
			DuplicateContactExcludedActivity activity,
			IEdoDataService dataService) {
		this.activity = activity;
		this.checkedPositions = new HashSet<Integer>();
		this.dataService = dataService;
	}

	public void setData(ArrayList<ContentValues> items) {
		// The caller's list is kept and sorted in place, so the caller sees the new order too.
		this.items = items;
		Collections.sort(items, new ContentValuesNameComparator());
		notifyDataSetChanged();
	}

	public Collection<ContentValues> getData() {
		return this.items;
	}

	/**
	 * Order follows the HashSet's iteration, not necessarily list order.
	 */
	public Collection<ContentValues> getCheckedItems() {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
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
		// The footer is shown only when checking all leaves at least one row checked, so an empty
		// list hides it.
		this.activity.showFooter(checked && !checkedPositions.isEmpty());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public ContentValues getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContentValues item = this.items.get(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_contact_duplicate_excluded, null);
			convertView.setOnClickListener(this);

			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.item_duplicate_contact_excluded_title);
			holder.txtSubTitle = (TextView) convertView
					.findViewById(R.id.item_duplicate_contact_excluded_subtitle);
			holder.chkSelected = (CheckBox) convertView
					.findViewById(R.id.item_duplicate_contact_excluded_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtTitle.setText(item.getAsString("contact_name"));
		// Formatted as "name(type)" from the row's RawContacts account columns.
		String subLabel = String.format("%s(%s)",
				item.getAsString(RawContacts.ACCOUNT_NAME),
				item.getAsString(RawContacts.ACCOUNT_TYPE));
		holder.txtSubTitle.setText(subLabel);
		holder.chkSelected.setChecked(checkedPositions.contains(position));
		convertView.setTag(R.id.position, position);
		return convertView;
	}

	public static class ViewHolder {
		public TextView txtTitle;
		public TextView txtSubTitle;
		public CheckBox chkSelected;
	}

	/**
	 * Sort by contact_name in ascending sequence, ignoring case.
	 *
	 */
	class ContentValuesNameComparator implements Comparator {
		@Override
		public int compare(Object left, Object right) {
			return compareByName((ContentValues) left, (ContentValues) right);
		}

		public int compareByName(ContentValues left, ContentValues right) {
			// String concatenation turns a missing name into the text "null", which then sorts
			// like any other name.
			String leftName = "" + left.getAsString("contact_name");
			String rightName = "" + right
					.getAsString("contact_name");

			return leftName.compareToIgnoreCase(rightName);
		}
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag(R.id.position);
		// The footer changes only when the checked count moves from 1 to 0 or from 0 to 1; other
		// clicks leave it as it is.
		if (this.checkedPositions.contains(position)) {
			this.checkedPositions.remove(position);
			if (this.checkedPositions.size() == 0) {
				this.activity.showFooter(false);
			}
		} else {
			this.checkedPositions.add(position);
			if (this.checkedPositions.size() == 1) {
				this.activity.showFooter(true);
			}
		}

		notifyDataSetChanged();
	}
}
