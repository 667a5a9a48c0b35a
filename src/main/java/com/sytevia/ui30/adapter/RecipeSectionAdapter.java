/*
 * Drives an expandable list in which each group is a managed recipe and each child is one of its
 * recipe items. A group with more than one item is drawn as a category with a category icon, no
 * arrow and dark text; a single-item group shows its task-type icon, an arrow and a title colored
 * by that item's active state. Group icons are fetched through AQuery, wrapped in tinted
 * IconDrawables and cached under a URL-plus-tint key so later binds skip the download. Child rows
 * show each item's display name in dark or light text, with the divider hidden on the last child.
 */
package com.sytevia.ui30.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.ui30.RecipeListActivity;
import com.sytevia.utils.EdoLog;

import java.util.List;
import java.util.Locale;

public class RecipeSectionAdapter extends BaseExpandableListAdapter implements  View.OnClickListener{

	static final String TAG = RecipeSectionAdapter.class.getSimpleName();
	RecipeListActivity activity;
    List<RecipeManager.ManagedRecipe> recipes;
	AQuery aQuery;
    /**
     * Tinted icons keyed by icon URL plus tint; filled only by the download callback in
     * getGroupView.
     */
    MyLruCache<IconDrawable> iconCache;

    int darkTextColor, lightTextColor;

	public RecipeSectionAdapter(RecipeListActivity context, List<RecipeManager.ManagedRecipe> recipes) {
        this.recipes = recipes;
		this.activity = context;
        this.darkTextColor = activity.getResources().getColor(R.color.edo_gray_dark_text);
        this.lightTextColor = activity.getResources().getColor(R.color.edo_gray_light_text);
		aQuery = new AQuery(activity);
        iconCache = new MyLruCache<IconDrawable>(30);
	}

	@Override
	public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.item_recipe_title_layout){
        }
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return recipes.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	static class RecipeSectionViewHolder{
		TextView title;
		TextView subtitle;
		ImageView taskTypeImage;
		View arrowImage;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		RecipeSectionViewHolder holder;
		if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(R.layout.item_recipe2, null);
			holder = new RecipeSectionViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.item_recipe_title);
			holder.subtitle = (TextView)convertView.findViewById(R.id.item_recipe_subtitle);
			holder.taskTypeImage = (ImageView)convertView.findViewById(R.id.item_recipe_task_type_img);
			holder.arrowImage = convertView.findViewById(R.id.item_recipe_right_array_img);
            // The subtitle is hidden once at inflation and not shown again by this adapter.
            holder.subtitle.setVisibility(View.GONE);
			convertView.setTag(holder);
		}else{
			holder = (RecipeSectionViewHolder)convertView.getTag();
		}
		RecipeManager.ManagedRecipe section = recipes.get(groupPosition);
		holder.title.setText(section.name);
		boolean isActive;
		// Groups with more than one item are categories; the other branch reads items.get(0), so
		// each group is expected to hold at least one item.
		boolean isCategory = section.items.size() > 1;
		String doitIconUrl = null;

		if(isCategory){
            // Example: category id 7 yields "<web app url>/images/categories/7.png"; Locale.US
            // keeps the number formatting fixed.
            doitIconUrl = String.format(Locale.US, "%s/images/categories/%d.png", EdoEnvironment.getWebAppUrl(), section.id);
			holder.arrowImage.setVisibility(View.GONE);
			holder.title.setTextColor(darkTextColor);
			isActive = true;
		}else{
			Recipe item = section.items.get(0);
            StringBuilder sb = new StringBuilder(EdoEnvironment.getTaskTypeIconUrl());
            // Example: doId 12 appends "doit_12.png" to the task-type icon base URL.
            sb.append("doit_").append(item.doId).append(".png");
			doitIconUrl = sb.toString();
			holder.arrowImage.setVisibility(View.VISIBLE);
			isActive = item.isActive();
			if(isActive){
				holder.title.setTextColor(darkTextColor);
			}else{
				holder.title.setTextColor(lightTextColor);
			}
		}
        // Keyed by URL and tint. One cached drawable serves every row with that URL and tint.
        final String iconKey = doitIconUrl + "#" + (isActive ? (groupPosition % 2 == 0 ? -7896643 : -9546090) : lightTextColor);
        IconDrawable iconDrawable = iconCache.get(iconKey);
		// second is true on even positions and picks the first of the two tints, matching the key
		// built above.
		final boolean second = groupPosition % 2 == 0;
		if(iconDrawable != null){
            // A cached drawable can be shared by several rows, so its color is set again before it
            // is shown.
            iconDrawable.setColor(isActive ? (second ? -7896643 : -9546090) : lightTextColor);
			holder.taskTypeImage.setImageDrawable(iconDrawable);
			// Clears the URL tag AQuery keeps on the view, since this row now shows a cached icon
			// rather than a download.
			holder.taskTypeImage.setTag(AQuery.TAG_URL, null);
		}else{
			// Cache miss: show the tinted default icon at once and replace it when the download
			// completes.
			iconDrawable = new IconDrawable(activity.getResources(), R.drawable.doit_default);
			iconDrawable.setColor(isActive ? (second ? -7896643 : -9546090) : lightTextColor);
			holder.taskTypeImage.setImageDrawable(iconDrawable);
			// Copied into a final local so the anonymous callback can read it.
			final boolean isActiveCopy = isActive;
			BitmapAjaxCallback cb = new BitmapAjaxCallback(){
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// On success the bitmap is tinted the same way and cached under iconKey; on
					// failure only a log line is written and the default icon stays, so the next
					// bind downloads again.
					if(bm != null){
                        IconDrawable iconDrawable = new IconDrawable(activity.getResources(), bm);
                        iconDrawable.setColor(isActiveCopy ? (second ? -7896643 : -9546090) : lightTextColor);
                        iv.setImageDrawable(iconDrawable);
                        iconCache.put(iconKey, iconDrawable);
					}else{
						EdoLog.e(TAG, "Download failed:" + url);
					}
				}
			};
			// fileCache and memCache also turn on AQuery's own disk and memory caches for the raw
			// bitmap.
			cb.url(doitIconUrl).fileCache(true).memCache(true);
			aQuery.id(holder.taskTypeImage).image(cb);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(R.layout.item_recipe2_subitem, null);
		}
		Recipe recipe = recipes.get(groupPosition).items.get(childPosition);
		if(isLastChild){
			// Divider visibility is set in both branches because child views are recycled between
			// positions.
			convertView.findViewById(R.id.item_recipe_sub_items_division).setVisibility(View.GONE);
		}else{
			convertView.findViewById(R.id.item_recipe_sub_items_division).setVisibility(View.VISIBLE);
		}

		TextView title = (TextView)convertView.findViewById(R.id.item_recipe_sub_items_title);
		title.setText(recipe.displayName);
		if(recipe.isActive()){
			title.setTextColor(darkTextColor);
		}else{
			title.setTextColor(lightTextColor);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return recipes.get(groupPosition).items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return recipes.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return recipes.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    @Override
    public int getGroupTypeCount() {
        // Every group uses one layout, so any recycled group view can be reused for any group.
        return 1;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return 0;
    }
}
