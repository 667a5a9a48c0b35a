/*
 * Shows a list of strings as a dropdown popup below an anchor view, with larger rows than a plain
 * list, no accessibility checks and no height limit. The constructor builds a frame with a
 * ListView bound to the inner adapter. showSelected scrolls to the current value, shows the popup
 * and starts a handler loop. That loop applies the anchor, width and full height again every 100
 * ms until the popup stops showing. A tap reports the list position to the listener and dismisses
 * the popup.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class SPenFontSizeDropdown2 extends PopupBase implements AdapterView.OnItemClickListener {
   private final ListView listView;
   /**
    * The same list is handed to the adapter, so click positions and the indexOf lookup in
    * showSelected refer to the same rows.
    */
   private final ArrayList<String> items;
   private final View layout;
   private final Context context;
   private SizeDropdownSelectListner listener = null;
   private int width = 0;
   private int height = 0;
   private final DpConverter dpConverter;

   public SPenFontSizeDropdown2(View anchor, ArrayList<String> itemList, int width, int height, float scale) {
      super(anchor);
      this.width = width;
      this.height = height;
      this.context = anchor.getContext();
      this.items = itemList;
      // scale is used only by the DpConverter, which supplies the row sizes and the drawables.
      this.dpConverter = new DpConverter(this.context, "", scale);

      FrameLayout frameLayout = new FrameLayout(this.context);
      frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      ListView list = new ListView(this.context);
      list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      frameLayout.addView(list);
      this.listView = list;
      this.layout = frameLayout;
      this.setContentView(this.layout);
      this.listView.setAdapter(new DropdownAdapter2(this.context, android.R.layout.simple_list_item_1, this.items));
      this.listView.setOnItemClickListener(this);
      // No divider height is set, so ListView takes the divider drawable's own intrinsic height.
      this.listView.setDivider(this.dpConverter.getDrawable("tw_list_divider_holo_light"));

      this.setBackgroundDrawable(this.dpConverter.getDrawable("tw_menu_dropdown_panel_holo_light"));
      this.popupWindow.setWidth(this.width);
      this.popupWindow.setHeight(this.height);
   }

   /**
    * preShow from the base class runs first. The loop starts with post rather than postDelayed, so
    * the first update follows the show on the next handler turn. The configured height is never
    * reduced to fit the space under the anchor.
    */
   public void showSelected(int x, int y, String value) {
      super.preShow();

      int index = this.items.indexOf(value);
      if (index != -1) {
         this.listView.setSelection(index);
      }

      this.layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      this.layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      this.popupWindow.showAsDropDown(anchorView, x, y);
      // Every call starts a new chain, and each chain keeps reposting itself until the popup is
      // hidden.
      this.handler.post(updatePositionTask);
   }

   // Keeps the popup attached to the anchor while it is showing.
   private final Runnable updatePositionTask = new Runnable() {
      @Override
      public void run() {
         // An IllegalArgumentException from update ends this run and also stops the loop, because
         // the repost is skipped.
         try {
            if (SPenFontSizeDropdown2.this.context != null) {
               popupWindow.update(anchorView, width, height);
            }

            // The task reschedules itself, running every 100 ms while the popup shows. It stops
            // after the first run that finds the popup dismissed.
            if (popupWindow.isShowing()) {
               handler.postDelayed(SPenFontSizeDropdown2.this.updatePositionTask, 100L);
            }
         } catch (IllegalArgumentException ignored) {
         }
      }
   };

   /**
    * Created before the constructor body. The no-argument Handler binds to the constructing
    * thread's Looper, and every run of the loop executes on that thread.
    */
   private final Handler handler = new Handler();

   /**
    * Both methods reuse a recycled view or inflate the platform spinner item. They then style
    * text1 at 18dp, centred, with a -4dp left padding and a 41dp minimum height. Only getView adds
    * a 10dp right padding.
    */
   private class DropdownAdapter2 extends ArrayAdapter<String> {
      List<String> items = new ArrayList<String>();
      Context context;

      public DropdownAdapter2(Context context, int textViewResourceId, List<String> objects) {
         super(context, textViewResourceId, objects);
         this.items = objects;
         this.context = context;
      }

      @Override
      public View getDropDownView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         if (convertView == null) {
            // attachToRoot is false, so the row takes the parent's layout params and the list
            // attaches the row itself.
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_item, parent, false);
         }

         TextView text1 =(TextView)view.findViewById(android.R.id.text1);
         text1.setSingleLine(true);
         text1.setEllipsize(TextUtils.TruncateAt.END);
         text1.setText(items.get(position));
         text1.setTextColor(Color.BLACK);
         text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, SPenFontSizeDropdown2.this.dpConverter.dpToPx(18.0f));
         text1.setGravity(Gravity.CENTER);
         text1.setPadding(SPenFontSizeDropdown2.this.dpConverter.dpToPx(-4.0f), 0, 0, 0);
         text1.setMinimumHeight(SPenFontSizeDropdown2.this.dpConverter.dpToPx(41.0f));

         return view;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_item, parent, false);
         }

         TextView text1 =(TextView)view.findViewById(android.R.id.text1);
         text1.setSingleLine(true);
         text1.setEllipsize(TextUtils.TruncateAt.END);
         text1.setText(items.get(position));
         text1.setTextColor(Color.BLACK);
         text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, SPenFontSizeDropdown2.this.dpConverter.dpToPx(18.0f));
         text1.setGravity(Gravity.CENTER);
         text1.setPadding(SPenFontSizeDropdown2.this.dpConverter.dpToPx(-4.0f), 0, SPenFontSizeDropdown2.this.dpConverter.dpToPx(10.0f), 0);
         text1.setMinimumHeight(SPenFontSizeDropdown2.this.dpConverter.dpToPx(41.0f));

         return view;
      }
   }

   /**
    * position is the adapter index, which is the same as the index into the item list.
    */
   public interface SizeDropdownSelectListner {
      void onSelectItem(int position);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (this.listener != null) {
         this.listener.onSelectItem(position);
      }

      dismiss();
   }

   public void setListener(SizeDropdownSelectListner listener) {
      this.listener = listener;
   }
}
