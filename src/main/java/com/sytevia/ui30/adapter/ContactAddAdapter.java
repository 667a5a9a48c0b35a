/*
 * Lists added contacts from JSON objects, each row showing a title and the last update date in the
 * app's long date format. Data is appended through either addData overload. Neither overload calls
 * notifyDataSetChanged, so the caller must refresh the list afterwards.
 */
package com.sytevia.ui30.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAddAdapter extends BaseAdapter {
	static final String TAG = ContactAddAdapter.class.getSimpleName();
	FragmentActivity activity;
	JSONArray items;
	SimpleDateFormat dateFormat;

	public ContactAddAdapter(FragmentActivity activity) {
		this.activity = activity;
		dateFormat = new SimpleDateFormat(EdoUtilities.getLongDateFormat(false),
				Locale.US);
		items = new JSONArray();
	}

	/**
	 * Copies each element of list into items one by one, so items stays the single backing array.
	 */
	public void addData(JSONArray list) {
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				this.items.put(list.optJSONObject(i));
			}
		}
	}

	public void addData(JSONObject json) {
		if (json != null)
			this.items.put(json);
	}

	public static class ViewHolder {
		public TextView txtTitle;
		public TextView txtSubTitle;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.length();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the JSON object; getView reads items directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = this.items.optJSONObject(position);

		ViewHolder holder;

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_contact_added, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.item_contact_added_title);
			holder.txtSubTitle = (TextView) convertView
					.findViewById(R.id.item_contact_added_subtitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// optString yields "" for a missing title, so the row shows blank text instead of failing.
		holder.txtTitle.setText("" + item.optString("title"));
		// lastUpdateDate is treated as seconds and scaled to milliseconds. A missing value reads
		// as 0 and shows the epoch date.
		String date = dateFormat.format(new Date(
				item.optLong("lastUpdateDate") * 1000));
		holder.txtSubTitle.setText(date);
		// This is a keyed tag, so it sits beside the ViewHolder stored with setTag(holder) rather
		// than replacing it.
		convertView.setTag(R.id.position, position);
		return convertView;
	}
}
