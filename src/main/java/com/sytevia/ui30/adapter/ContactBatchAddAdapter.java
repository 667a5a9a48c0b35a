/*
 * Shows a checklist of contacts to add in one batch, keeping the selection as a set of list
 * positions rather than on the contact maps. Contacts that carry an "added" key are shown disabled
 * and are left out by selectAll and setItemChecked. A row click opens ContactEditActivity for that
 * contact and remembers its position. After that screen returns, updateItem marks the contact
 * added and unchecks it. Each selection change made through selectAll or setItemChecked reports
 * the new selected count to the registered callback and refreshes the list.
 */
package com.sytevia.ui30.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.ContactEditActivity;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContactBatchAddAdapter extends BaseAdapter implements
		View.OnClickListener {
	FragmentActivity activity;
	/**
	 * The maps come from the "contacts" entry of the constructor's data source, and each is read
	 * for "firstName", "lastName" and "added".
	 */
	List<Map<String, Object>> contacts;

	/**
	 * Holds indices into contacts, so they are only valid while the list order stays the same.
	 */
	Set<Integer> selectedPositions;

	/**
	 * Read only when a row view is first inflated, so setItemClickable must be called before the
	 * list builds its rows.
	 */
	boolean itemClickable;

	/**
	 * Set by a row click and read by updateItem; -1 means no row has been clicked yet.
	 */
	int clickedPosition = -1;
	IEdoDataCallback selectChangeCallback;

	public ContactBatchAddAdapter(FragmentActivity activity,
			Map<String, Object> dataSource) {
		this.activity = activity;
		this.contacts = (List<Map<String, Object>>) dataSource.get("contacts");

		this.selectedPositions = new HashSet<Integer>();
		// No callback can be registered yet, so this only makes the initial selection of the
		// non-added contacts.
		selectAll(true);
	}

	@Override
	public int getCount() {
		return this.contacts == null ? 0 : this.contacts.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return this.contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txtTitle;
		CheckBox chkSelected;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_contact_batch_add, null);

			chkSelected = (CheckBox) convertView
					.findViewById(R.id.item_contact_batch_add_checked);
			txtTitle = (TextView) convertView
					.findViewById(R.id.item_contact_batch_add_title);

			// Listeners are attached only to newly inflated views, and recycled views keep
			// whatever listeners they were built with.
			if (this.itemClickable) {
				chkSelected.setOnClickListener(this);
				convertView.setOnClickListener(this);
			}

			chkSelected.setClickable(this.itemClickable);
		} else {
			txtTitle = (TextView) convertView
					.findViewById(R.id.item_contact_batch_add_title);
			chkSelected = (CheckBox) convertView
					.findViewById(R.id.item_contact_batch_add_checked);
		}

		Map<String, Object> item = this.contacts.get(position);
		String title;
		if (item.containsKey("added")) {
			title = String.format(Locale.US, "%s %s(added)",
					item.get("firstName"), item.get("lastName"));
			// Added contacts are forced unchecked and unclickable regardless of selectedPositions.
			chkSelected.setEnabled(false);
			chkSelected.setChecked(false);
			convertView.setClickable(false);
		} else {
			title = String.format(Locale.US, "%s %s", item.get("firstName"),
					item.get("lastName"));
			chkSelected.setEnabled(true);
			chkSelected.setChecked(this.selectedPositions.contains(position));
			convertView.setClickable(true);
		}

		txtTitle.setText(title);
		// Both views carry the position, so onClick can find the contact from either the checkbox
		// or the row.
		chkSelected.setTag(position);
		convertView.setTag(position);
		return convertView;
	}

	/**
	 * Selects every index of the new list, including entries with "added", and does not call the
	 * selection callback.
	 */
	public void setData(List<Map<String, Object>> contacts) {
		this.contacts = contacts;
		this.selectedPositions.clear();

		if (contacts != null) {
			for (int i = 0; i < contacts.size(); i++) {
				this.selectedPositions.add(i);
			}
		}

		notifyDataSetChanged();
	}

	public List<Map<String, Object>> getSelectedItems() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Order follows the HashSet's iteration, which is not guaranteed to match list order.
		for (int position : this.selectedPositions) {
			list.add(this.contacts.get(position));
		}
		return list;
	}

	public int getSelectedCount() {
		return this.selectedPositions.size();
	}

	public List<Map<String, Object>> getUnselectedItems() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < this.contacts.size(); i++) {
			if (!this.selectedPositions.contains(i)) {
				list.add(this.contacts.get(i));
			}
		}
		return list;
	}

	public void selectAll(boolean all) {
		this.selectedPositions.clear();
		if (all && this.contacts != null) {
			for (int i = 0; i < this.contacts.size(); i++) {
				Map<String, Object> item = this.contacts.get(i);
				if (!item.containsKey("added")) {
					this.selectedPositions.add(i);
				}
			}
		}

		if (this.selectChangeCallback != null) {
			// Reports return code 0 with the selected count as data.
			this.selectChangeCallback.callback(0, selectedPositions.size());
		}

		notifyDataSetChanged();

	}

	private void setItemChecked(int position, boolean checked) {
		if (checked) {
			Map<String, Object> item = this.contacts.get(position);

			// Checking an added contact leaves the set unchanged, but the callback and refresh
			// still run.
			if (!item.containsKey("added")) {
				this.selectedPositions.add(position);
			}
		} else {
			this.selectedPositions.remove(position);
		}

		if (this.selectChangeCallback != null) {
			this.selectChangeCallback.callback(0, selectedPositions.size());
		}

		notifyDataSetChanged();
	}

	public void setItemClickable(boolean clickable) {
		this.itemClickable = clickable;
	}

	public void setOnItemSelectChanged(IEdoDataCallback callback) {
		this.selectChangeCallback = callback;
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (v.getId() == R.id.item_contact_batch_add_checked) {
			// The CheckBox has already toggled itself before onClick runs, so isChecked gives the
			// new state.
			CheckBox chkSelected = (CheckBox) v;
			if (tag != null) {
				int position = (Integer) v.getTag();
				setItemChecked(position, chkSelected.isChecked());
			}
		} else {
			if (tag != null) {
				this.clickedPosition = (Integer) v.getTag();
				Map<String, Object> contact = this.contacts
						.get(this.clickedPosition);
				// The contact map is serialized to a JSON string for the "contact" extra.
				String json = EdoUtilities.objToJsonString(contact);

				Intent intent = new Intent(this.activity,
						ContactEditActivity.class);
				intent.putExtra("contact", json);

				// Uses request code 100, and the activity's result handling is expected to call
				// updateItem for clickedPosition.
				activity.startActivityForResult(intent, 100);
			}
		}
	}

	/**
	 * Must follow a row click so that clickedPosition points at a contact. A null obj marks the
	 * existing map added. Otherwise obj, with "added" set, replaces the entry at that position. In
	 * both cases the position is then unchecked.
	 */
	public void updateItem(HashMap<String, Object> obj) {
		if (obj == null) {
			Map<String, Object> contact = this.contacts.get(this.clickedPosition);
			contact.put("added", true);
		} else {
			obj.put("added", true);
			this.contacts.remove(this.clickedPosition);
			this.contacts.add(this.clickedPosition, obj);
		}

		setItemChecked(this.clickedPosition, false);
	}
}
