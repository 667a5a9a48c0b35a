// Stand-in for the Samsung Pen SDK's internal SpenPenPresetListAdapter: the grid of saved pens; a tap selects or deletes one.
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class SpenPenPresetListAdapter extends BaseAdapter {
	interface OnClickPresetItemListener {
		void deletePresetItem(int index);

		void selectPresetItem(int index);

		void setScrollPresetGridToIndex(int index);
	}

	int selectedPosition = -1;
	private final Context context;
	private final List<PresetItem> items;
	private OnClickPresetItemListener listener;

	SpenPenPresetListAdapter(Context context, int layoutId, List<PresetItem> items, String customImagePath,
			ArrayList<PenItem> penItems, float scale) {
		this.context = context;
		this.items = items;
	}

	void setPenManager(PenManager penManager) {
	}

	void setOnClickPresetItemListener(OnClickPresetItemListener listener) {
		this.listener = listener;
	}

	Bitmap getPresetImage(String penName) {
		return null;
	}

	void close() {
		listener = null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setText(items.get(position).getPenName());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.selectPresetItem(position);
				}
			}
		});
		return view;
	}
}
