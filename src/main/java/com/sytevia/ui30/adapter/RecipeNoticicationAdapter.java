/*
 * Shows notification settings rows, each a map with a title and a Boolean isActive flag, as a
 * title plus checkbox. Tapping anywhere on a row flips isActive inside the item map, redraws the
 * list and calls dataChanged on NotificationSettingsActivity, so the activity sees changes in the
 * same maps it passed to setData.
 */
package com.sytevia.ui30.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.gear.R;
import com.sytevia.ui30.NotificationSettingsActivity;

import java.util.List;
import java.util.Map;

public class RecipeNoticicationAdapter extends BaseAdapter implements View.OnClickListener {

	static final String TAG = RecipeNoticicationAdapter.class.getSimpleName();
    NotificationSettingsActivity activity;
    List<Map<String, Object>> items;
    AQuery aQuery;
    MyLruCache<IconDrawable> iconCache;
    int lightTextColor, darkTextColor;

    public RecipeNoticicationAdapter(NotificationSettingsActivity context){
        activity = context;
        aQuery = new AQuery(context);
        iconCache = new MyLruCache<>(30);
        lightTextColor = activity.getResources().getColor(R.color.edo_gray_light_text);
        darkTextColor = activity.getResources().getColor(R.color.edo_gray_dark_text);
    }

    public void setData(List<Map<String, Object>> data){
        // The list is kept by reference, so onClick's edits land in the caller's maps.
        items = data;
        notifyDataSetChanged();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecipeNotificationViewHolder holder;
		if(convertView == null){
            convertView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.item_recipe_notification, null);
			holder = new RecipeNotificationViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.item_recipe_title);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_recipe_status_checkbox);
			convertView.setOnClickListener(this);
            // The holder uses the plain tag and the position uses the R.id.position key, so the
            // two do not overwrite each other.
            convertView.setTag(holder);
		}else{
			holder = (RecipeNotificationViewHolder)convertView.getTag();
		}

		Map<String, Object> item = items.get(position);
		// isActive must be present and Boolean; it drives both the checkbox and the title color,
		// dark when active and light when not.
		boolean isActive = (Boolean) item.get("isActive");
		holder.title.setText("" + item.get("title"));
        holder.title.setTextColor(isActive ? darkTextColor : lightTextColor);
		holder.checkBox.setChecked(isActive);
        convertView.setTag(R.id.position, Integer.valueOf(position));
		return convertView;
	}

	static class RecipeNotificationViewHolder{
		TextView title;
		CheckBox checkBox;
	}

	public void clearCache(int size){
		iconCache.trimToSize(size);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null; callers reach items through the list passed to setData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public void onClick(View v) {
        // The listener sits on the row view, whose position tag is refreshed on every bind in
        // getView.
        int position = (Integer)v.getTag(R.id.position);
        Boolean isActive = (Boolean)items.get(position).get("isActive");
        // Example: an item with isActive true becomes false, and the redraw unchecks its box and
        // lightens its title.
        items.get(position).put("isActive", !isActive);
        notifyDataSetChanged();
        activity.dataChanged();
    }
}
