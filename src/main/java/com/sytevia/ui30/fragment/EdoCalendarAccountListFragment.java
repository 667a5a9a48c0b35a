/*
 * Shows a dialog that lists device calendars from EdoCalendarHelper.listCalendars(true) and marks
 * with a radio button the one whose "_id" equals the default calendar id. The title and default id
 * come from the arguments on first creation and from saved state after that, while the calendar
 * list is reloaded in every onCreate. onResume sizes the window to 80% of the screen width.
 * Tapping a row dismisses the dialog and passes that row's ContentValues to the registered
 * callback with result 0; the footer button only dismisses.
 */
package com.sytevia.ui30.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoUtilities;

import java.util.List;

public class EdoCalendarAccountListFragment extends EdoBaseDialogFragment
        implements OnClickListener, OnItemClickListener {

    /**
     * Rows are kept in the order the helper returned them, and list position n is always
     * calendars.get(n), so onItemClick and getView depend on that one-to-one indexing.
     */
    List<ContentValues> calendars;
    /**
     * Compared as a string with each row's "_id" value; null or empty leaves every radio button
     * unchecked.
     */
    String defaultCalendar;
    IEdoDataCallback callback;
    String title;

    CalendarAccountAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendars = EdoCalendarHelper.listCalendars(true);
        adapter = new CalendarAccountAdapter();
        // Saved state takes precedence over the arguments, so a recreated dialog keeps what
        // onSaveInstanceState stored; both bundles use the keys "default_calendar" and "title".
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (bundle != null) {
            defaultCalendar = bundle.getString("default_calendar");
            title = bundle.getString("title");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, for example a 1080-pixel-wide screen gives an 864-pixel dialog,
        // and the height wraps the list.
        int width = (int) (EdoUtilities.getScreenWidth(getActivity()) * 0.8F);
        getDialog().getWindow().setLayout(width, ListView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("title", title);
        outState.putString("default_calendar", defaultCalendar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_layout_action_sheet, container, false);
        TextView textView = (TextView) view.findViewById(R.id.dialog_layout_action_sheet_title_txt);
        // An empty or null title falls back to the select_default_calendar string.
        if (TextUtils.isEmpty(title)) {
            textView.setText(R.string.select_default_calendar);
        } else {
            textView.setText(title);
        }
        Button buttonHeader = (Button) view.findViewById(R.id.dialog_layout_action_sheet_button1);
        Button buttonFooter = (Button) view.findViewById(R.id.dialog_layout_action_sheet_button2);
        // Only the second button is used, as a close button; the first is hidden.
        buttonHeader.setVisibility(View.GONE);
        buttonFooter.setOnClickListener(this);
        ListView listView = (ListView) view.findViewById(R.id.dialog_layout_action_sheet_list);
        listView.setOnItemClickListener(this);
        adapter = new CalendarAccountAdapter();
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is dismissed before the callback runs, and no result is reported when no
        // callback is set; the footer button reports nothing at all.
        dismiss();
        if (callback != null) {
            ContentValues values = calendars.get(position);
            callback.callback(0, values);
        }
    }

    public void setCallback(IEdoDataCallback callback) {
        this.callback = callback;
    }

    class CalendarAccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return calendars == null ? 0 : calendars.size();
        }

        @Override
        public Object getItem(int position) {
            return calendars.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentValues values = calendars.get(position);
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_simple_title_subtitle_single, parent, false);
            }

            RadioButton radioButton = (RadioButton) view.findViewById(R.id.item_calendar_checked);
            TextView titleText = (TextView) view.findViewById(R.id.item_calendar_display_name);
            TextView descriptionText = (TextView) view.findViewById(R.id.item_calendar_account_name);
            titleText.setText(values.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME));
            descriptionText.setText(values.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME));
            // Both checked and unchecked are set explicitly because a recycled convertView may
            // still carry the previous row's state.
            if (!TextUtils.isEmpty(defaultCalendar) && defaultCalendar.equals(values.getAsString("_id"))) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            return view;
        }
    }
}
