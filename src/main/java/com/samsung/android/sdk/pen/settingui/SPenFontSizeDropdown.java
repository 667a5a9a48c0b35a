/*
 * Shows a list of strings in a popup below an anchor view and reports the tapped position to a
 * listener. The constructor builds a frame holding a ListView fed by the inner adapter and gives
 * the popup the requested width and height. showSelected scrolls to the current value, limits the
 * height to the room under the anchor, chooses focusability and shows the popup. scheduleUpdate
 * then posts one delayed run that limits the height again. A tap calls onItemClick, which passes
 * the list position to the listener and dismisses the popup.
 */
package com.samsung.android.sdk.pen.settingui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class SPenFontSizeDropdown extends PopupBase implements AdapterView.OnItemClickListener {
    /**
     * Read once when the class loads. It gates the state background on rows and the focus choice
     * in showSelected. Being protected and non-final, it can be reassigned, and that affects every
     * instance.
     */
    protected static int sdkVersion = Build.VERSION.SDK_INT;
    private final ListView listView;
    /**
     * The same list is handed to the adapter, so a click position indexes this list and indexOf in
     * showSelected finds the matching row.
     */
    private final ArrayList<String> items;
    private final View layout;
    private final Context context;
    private SizeDropdownSelectListner listener = null;
    private int width = 0;
    /**
     * The requested height. The shown height is this value or the space available under the
     * anchor, whichever is smaller.
     */
    private int height = 0;
    private final DpConverter dpConverter;
    private AccessibilityManager accessibilityManager;

    /**
     * scale goes only to the DpConverter, which is used for the row sizes passed through dpToPx
     * and for the named drawables. The height set here is limited again each time showSelected
     * runs.
     */
    public SPenFontSizeDropdown(View anchor, ArrayList<String> itemList, int width, int height, float scale) {
        super(anchor);
        this.width = width;
        this.height = height;
        this.context = anchor.getContext();
        this.items = itemList;
        this.dpConverter = new DpConverter(this.context, "", scale);
        this.accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        FrameLayout frameLayout = new FrameLayout(this.context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(this.context);
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frameLayout.addView(list);
        this.listView = list;
        this.layout = frameLayout;
        this.setContentView(this.layout);
        this.listView.setAdapter(new DropdownAdapter(this.context, android.R.layout.simple_list_item_1, this.items));
        this.listView.setOnItemClickListener(this);
        this.listView.setDivider(this.dpConverter.getDrawable("tw_list_divider_holo_light"));
        // A fixed one-pixel divider that is not passed through dpToPx.
        this.listView.setDividerHeight(1);

        this.setBackgroundDrawable(this.dpConverter.getDrawable("tw_menu_dropdown_panel_holo_light"));
        this.popupWindow.setWidth(this.width);
        this.popupWindow.setHeight(this.height);
    }

    // Clamps the popup height to the space available below the anchor.
    private final Runnable updatePositionTask = new Runnable() {
        @Override
        public void run() {
            // An IllegalArgumentException from the lookup or the update is swallowed, so the task
            // ends without resizing instead of throwing on the handler's thread.
            try {
                if (SPenFontSizeDropdown.this.context != null) {
                    int tempHeight = SPenFontSizeDropdown.this.height;
                    // Example: a height of 600 with 420 available under the anchor gives 420; with
                    // 700 available it stays at 600.
                    if (tempHeight > SPenFontSizeDropdown.this.popupWindow.getMaxAvailableHeight(anchorView)) {
                        tempHeight = SPenFontSizeDropdown.this.popupWindow.getMaxAvailableHeight(anchorView);
                    }
                    SPenFontSizeDropdown.this.popupWindow.update(anchorView, width, tempHeight);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    };

    /**
     * Like all field initializers, this runs before the constructor body. The no-argument Handler
     * binds to the constructing thread's Looper, so the popup must be built on a thread that has
     * one.
     */
    private final Handler handler = new Handler();

    /**
     * Supplies the row views. Both methods reuse a recycled view or inflate the platform spinner
     * item, then style its text1. getView centres the text with a -5dp left padding, and
     * getDropDownView aligns it left with a 6dp padding.
     */
    private class DropdownAdapter extends ArrayAdapter<String> {
        List<String> items = new ArrayList<>();
        Context context;

        public DropdownAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                // Inflating with the parent but with attachToRoot false gives the row the parent's
                // layout params without adding it; the list adds the row itself.
                view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView text1 =(TextView)view.findViewById(android.R.id.text1);
            text1.setSingleLine(true);
            text1.setEllipsize(TextUtils.TruncateAt.END);
            text1.setText(items.get(position));
            text1.setTextColor(Color.BLACK);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, SPenFontSizeDropdown.this.dpConverter.dpToPx(15.0f));
            text1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text1.setPadding(SPenFontSizeDropdown.this.dpConverter.dpToPx(6.0f), 0, 0, 0);
            text1.setMinimumHeight(SPenFontSizeDropdown.this.dpConverter.dpToPx(37.0f));

            // From API 19 on, and only while accessibility is off, rows get the pressed and
            // focused state background. Otherwise the view keeps the background it already has.
            if (sdkVersion >= 19) {
                if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
                    view.setBackground(SPenFontSizeDropdown.this.dpConverter
                            .getStateDrawable("", "tw_spinner_list_pressed_holo_light", "tw_spinner_list_focused_holo_light"));
                }
            }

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
            text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, SPenFontSizeDropdown.this.dpConverter.dpToPx(15.0f));
            text1.setGravity(Gravity.CENTER);
            text1.setPadding(SPenFontSizeDropdown.this.dpConverter.dpToPx(-5.0f), 0, 0, 0);
            text1.setMinimumHeight(SPenFontSizeDropdown.this.dpConverter.dpToPx(37.0f));

            if (sdkVersion >= 19) {
                if (accessibilityManager == null || !accessibilityManager.isEnabled()) {
                    view.setBackground(SPenFontSizeDropdown.this.dpConverter
                            .getStateDrawable("", "tw_spinner_list_pressed_holo_light", "tw_spinner_list_focused_holo_light"));
                }
            }

            return view;
        }
    }

    /**
     * Receives the adapter position of the tapped row, which is the same as the index into the
     * item list.
     */
    public interface SizeDropdownSelectListner {
        void onSelectItem(int position);
    }

    /**
     * Posts one run 100 ms later, and only while the popup is showing, so calling it while hidden
     * does nothing. Each call queues another run.
     */
    public void scheduleUpdate() {
        if (this.handler != null && this.popupWindow != null && this.popupWindow.isShowing()) {
            this.handler.postDelayed(this.updatePositionTask, 100L);
        }
    }

    /**
     * preShow from the base class runs first, before the content is measured and shown. value
     * selects the first equal item; a value not in the list leaves the scroll position as it was.
     */
    public void showSelected(int x, int y, String value) {
        super.preShow();

        int index = this.items.indexOf(value);
        if (index != -1) {
            this.listView.setSelection(index);
        }

        this.layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int boxHeight = this.height;
        if (boxHeight > this.popupWindow.getMaxAvailableHeight(anchorView)) {
            boxHeight = this.popupWindow.getMaxAvailableHeight(anchorView);
        }

        this.popupWindow.setWidth(this.width);
        this.popupWindow.setHeight(boxHeight);

        // With the hardware keyboard hidden and accessibility off, the popup is not focusable on
        // API 19 and up but is focusable below it. With accessibility on, or with a keyboard
        // present, it is always focusable.
        if (this.context.getResources().getConfiguration().hardKeyboardHidden ==
                Configuration.HARDKEYBOARDHIDDEN_YES) {
            if (this.accessibilityManager == null ||
                    !this.accessibilityManager.isEnabled()) {
                if (sdkVersion >= 19) {
                    this.popupWindow.setFocusable(false);
                } else {
                    this.popupWindow.setFocusable(true);
                }
            } else {
                this.popupWindow.setFocusable(true);
            }
        } else {
            this.popupWindow.setFocusable(true);
        }

        this.popupWindow.showAsDropDown(anchorView, x, y);
        // Runs the same height limit again 100 ms after the popup is shown.
        this.scheduleUpdate();
    }

    /**
     * The listener is called first, then the popup is dismissed. With no listener set, the tap
     * still closes the popup.
     */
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
