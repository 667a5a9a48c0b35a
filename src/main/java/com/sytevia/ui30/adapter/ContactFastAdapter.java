/*
 * Lists EdoContact entries by name, and mode chooses the second line: 0 shows the phone number, 1
 * the email and 2 both. setDatasource swaps in a new list by replacing the reference, without
 * refreshing the view.
 */
package com.sytevia.ui30.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytevia.gear.R;

import java.util.ArrayList;
import java.util.List;

public class ContactFastAdapter extends BaseAdapter {

	Context context;
	List<EdoContact> contacts;
	int mode;

	public ContactFastAdapter(Context context, int mode) {
		this.context = context;
		contacts = new ArrayList<EdoContact>();
		this.mode = mode;
	}

	@Override
	public Object getItem(int position) {
		// Always returns null, so callers need the list passed to setDatasource to reach a
		// contact.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;

		if (convertView == null) {
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater li = (LayoutInflater) parent.getContext()
					.getSystemService(inflater);
			// The item_contact layout's root must be a LinearLayout, or this cast throws
			// ClassCastException.
			row = (LinearLayout) li.inflate(R.layout.item_contact, null);
		} else {
			row = convertView;
		}

		TextView txtName = (TextView) row.findViewById(R.id.item_contact_name);
		TextView txtTelephone = (TextView) row
				.findViewById(R.id.item_contact_tel_email);

		txtName.setText(contacts.get(position).name);

		// A mode other than 0, 1 or 2 leaves the second line untouched, so a recycled row keeps
		// its old text.
		if (mode == 0) {
			txtTelephone.setText(contacts.get(position).phoneNo);
		} else if (mode == 1) {
			txtTelephone.setText(contacts.get(position).email);
		} else if (mode == 2) {
			StringBuilder sb = new StringBuilder();
			String telePhone = contacts.get(position).phoneNo;
			String email = contacts.get(position).email;

			// When both are present they are joined by a newline; with only one, that one is
			// shown; with neither, the text becomes empty.
			if (!TextUtils.isEmpty(telePhone) && !TextUtils.isEmpty(email)) {
				sb.append(telePhone).append("\n").append(email);
			} else {
				if (!TextUtils.isEmpty(telePhone)) {
					sb.append(telePhone);
				} else if (!TextUtils.isEmpty(email)) {
					sb.append(email);
				}
			}

			txtTelephone.setText(sb.toString());
		}

		return row;
	}

	public static class EdoContact {
		public String id;
		public String name;
		public String phoneNo;
		public String email;
	}

	public void setDatasource(List<EdoContact> contacts) {
		this.contacts = contacts;
	}
}
