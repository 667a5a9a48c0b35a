/*
 * Shows a dialog listing calendar accounts with checkboxes, topped by a select-all row, so that
 * tasks can be discarded for the accounts the user unchecks. onCreate groups the calendars by a
 * composite account key, merges the display names within each account and marks accounts already
 * excluded as unchecked. Each row's checked state is stored in that row's ContentValues under
 * "checked" and is shared by the adapter, the item click handler and the OK handler. On OK, the
 * unchecked account keys go to the data service, which is delivered asynchronously through this
 * fragment's own callback method. The outcome is then passed to any result callback set through
 * setCallback.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.customcontrols.dialog.EdoBaseDialogFragment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class EdoCalendarAccountFragment extends EdoBaseDialogFragment implements OnClickListener, OnItemClickListener, IEdoDataCallback {

    /**
     * After onCreate, index 0 is the select-all row and each later index is one account; a missing
     * or true "checked" value means checked.
     */
    List<ContentValues> calendars;
    CalendarListAdapter adapter;
    IEdoDataCallback resultCallback;
    /**
     * Set when any listed account matches an excluded account, which makes the select-all row
     * start unchecked.
     */
    boolean hasExcludedAccount;

    String title;
    String positiveText;
    String negativeText;

    /**
     * Filled only by callback(), after EdoApplication.getDataService(this) delivers the service.
     */
    IEdoDataService dataService = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = null;
        if (savedInstanceState == null) {
            args = this.getArguments();
        }
        else {
            args = savedInstanceState;
        }
        if (args != null) {
            title = args.getString("title");
            positiveText = args.getString("positiveStr");
            negativeText = args.getString("negativeStr");
        }

        calendars = EdoCalendarHelper.listCalendars(false);

        //insert one more field to communicate with list view
        //query nested account/type
        LinkedHashMap<String,ContentValues> calendarMaps = new LinkedHashMap<String,ContentValues>();
        // The empty key reserves the first map slot for the select-all row, because LinkedHashMap
        // keeps insertion order.
        calendarMaps.put( "" , new ContentValues() );
        String excludedAccounts[] = EdoCalendarHelper.getExcludedAccount();
        for( ContentValues calendar : calendars ){

            // An account is identified by joining owner account, account name and account type
            // with no separator; the OK handler builds the same key for the accounts it sends.
            String account = calendar.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT) + calendar.getAsString( EdoCalendarHelper.KEY_ACCOUNT_NAME ) + calendar.getAsString( EdoCalendarHelper.KEY_ACCOUNT_TYPE);
            if( calendarMaps.containsKey( account ) ){
                ContentValues calendarExisting = calendarMaps.get( account );
                String shortDisplayName = calendarExisting.getAsString( EdoCalendarHelper.KEY_DISPLAY_NAME );
                String myShortDisplayName = calendar.getAsString( EdoCalendarHelper.KEY_DISPLAY_NAME );
                // Calendars of one account fold into a single row. For example, "Work" then "Home"
                // under the same account key become "Work/Home".
                calendarExisting.put( EdoCalendarHelper.KEY_DISPLAY_NAME , String.format( "%s/%s" , shortDisplayName , myShortDisplayName ) );
            }
            else{
                calendarMaps.put( account , calendar );
                // Only the first calendar of an account is checked against the excluded list,
                // because later ones are merged into that row.
                for( int i = 0 ; i < excludedAccounts.length ; ++i ){
                    if( excludedAccounts[i].equals( account ) ){
                        calendar.put( "checked" , false );
                        hasExcludedAccount = true;
                        break;
                    }
                }
            }
        }

        //add "Select All Calendars"
        calendars.clear();
        for( ContentValues calendarNested : calendarMaps.values() ) {
            calendars.add( calendarNested );
        }

        adapter = new CalendarListAdapter();
        // Passes this fragment as the callback, and the service arrives later through callback().
        EdoApplication.getDataService(this);
    }

    public void onResume() {
        super.onResume();
        //force the dialog width
        int dialogWidth = (int) (0.8f * EdoUtilities.getScreenWidth(getActivity()));
        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogLayout = inflater.inflate(R.layout.dialog_layout_action_sheet, container, false);

        TextView dialogTitle = (TextView) dialogLayout.findViewById(R.id.dialog_layout_action_sheet_title_txt);
        if (TextUtils.isEmpty(title)) {
            dialogTitle.setText("Select Calendars");
        }
        else {
            dialogTitle.setText(title);
        }

        Button btnOK = (Button) dialogLayout.findViewById(R.id.dialog_layout_action_sheet_button1);
        Button btnCancel = (Button) dialogLayout.findViewById(R.id.dialog_layout_action_sheet_button2);

        if (!TextUtils.isEmpty(negativeText)) {
            btnCancel.setText(negativeText);
        }
        btnCancel.setOnClickListener(this);
        if (!TextUtils.isEmpty(positiveText)) {
            btnOK.setText(positiveText);
        }
        btnOK.setOnClickListener(this);

        ListView listSyncedAccount = (ListView) dialogLayout.findViewById(R.id.dialog_layout_action_sheet_list);
        listSyncedAccount.setOnItemClickListener(this);
        adapter = new CalendarListAdapter();
        listSyncedAccount.setAdapter(adapter);

        return dialogLayout;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.dialog_layout_action_sheet_button1) {
            final List<String> accounts = new ArrayList<String>();
            // Starts at 1 to skip the select-all row; only rows whose "checked" is explicitly
            // false are collected.
            for( int i = 1 ; i < calendars.size() ; i++ )
            {
                ContentValues calendar = calendars.get( i );
                Boolean checked = calendar.getAsBoolean("checked");
                if( checked == null || checked )
                    continue;

                StringBuilder sbBuilder = new StringBuilder();
                sbBuilder.append(calendar.getAsString(EdoCalendarHelper.KEY_OWNERACCOUNT)).append(calendar.getAsString( EdoCalendarHelper.KEY_ACCOUNT_NAME )).append( calendar.getAsString( EdoCalendarHelper.KEY_ACCOUNT_TYPE));
                String account = sbBuilder.toString();

                accounts.add( account );
            }

            IEdoDataCallback discardCallback = new IEdoDataCallback(){

                /*
                 * (non-Javadoc)
                 * @see com.sytevia.services.IEdoDataCallback#callback(int, java.lang.Object)
                 */
                @Override
                public void callback(int error, Object data) {
                    // -2: calendar is still syncing
                    if (error == -2){
						EdoDialogHelper.toast(R.string.calendar_syncing_try_later);
                    }
                    EdoCalendarAccountFragment.this.dismiss();
                    if (EdoCalendarAccountFragment.this.resultCallback != null) {
                        EdoCalendarAccountFragment.this.resultCallback.callback(error, accounts.size()); 
                    }
                }

            };

            dataService.discardTaskForCalendar(accounts, discardCallback);
        }
        else {

            dismiss();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentValues calendar = calendars.get(position);
        // The tapped row's state flips, and a missing value counts as checked, so a first tap
        // unchecks it.
        Boolean checked = calendar.getAsBoolean("checked");
        boolean myChecked = true;
        if( checked != null && !checked )
            myChecked = true;
        else
            myChecked = false;
        // Tapping the select-all row gives every row, itself included, the same new state.
        if( position == 0 )
        {//select all
            for( ContentValues calendarNested : calendars ){
                calendarNested.put( "checked" , myChecked );
            }
        }
        else{

            calendar.put( "checked" , myChecked);
            //check if selecting all
            boolean hasChecked = false;
            boolean hasUnchecked = false;
            // After a single row changes, the select-all row becomes checked only if no account
            // row is unchecked, and unchecked as soon as one is. For example, with three accounts,
            // unchecking one clears it and rechecking that one sets it again.
            for( int i = 1 ; i < calendars.size() ; ++i )
            {
                checked = calendars.get( i ).getAsBoolean("checked");
                if( checked == null || checked ){
                    hasChecked = true;
                }
                else {
                    hasUnchecked = true;
                }
            }
            if( hasChecked && !hasUnchecked )
                calendars.get( 0 ).put( "checked" , true );
            else if( hasUnchecked ){
                calendars.get( 0 ).put( "checked" , false );
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override   
    public  void onSaveInstanceState(Bundle outState) {
        // Only the dialog texts are saved; the calendar list and checked states are rebuilt from
        // EdoCalendarHelper in onCreate.
        outState.putString("title", title);
        outState.putString("positiveStr", positiveText);
        outState.putString("negativeStr", negativeText);
    }

    /**
     * Reads the fragment's calendars list directly, so it reflects onCreate's grouping and every
     * checked change after notifyDataSetChanged.
     */
    class CalendarListAdapter extends BaseAdapter{

        public CalendarListAdapter() {}
        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return calendars.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return calendars.get( position );
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentValues calendar = calendars.get( position );

            if( convertView == null )
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_simple_title_subtitle_multi, parent, false);
            }
            TextView calendarName = (TextView) convertView.findViewById(R.id.item_calendar_display_name);
            TextView accountName = (TextView) convertView.findViewById(R.id.item_calendar_account_name);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_calendar_checked);

            // A row with no stored state gets a default and has it written back, so later reads
            // see the value on screen: account rows default to checked, and the select-all row is
            // checked only when no account was excluded.
            if( calendar.containsKey( "checked" ) ){
                checkBox.setChecked( calendar.getAsBoolean("checked") );
            }
            else if(position > 0){
                checkBox.setChecked( true );
                calendar.put("checked" , true);
            }
            else{
                checkBox.setChecked( !hasExcludedAccount );
                calendar.put("checked" , !hasExcludedAccount);
            }

            // Row 0 shows a fixed label and hides the account name; account rows show their merged
            // display name and the account name.
            if( position == 0 )
            {
                calendarName.setText( "Select/Unselect All Calendars" );
                accountName.setVisibility( View.GONE );
            }
            else {
                calendarName.setText(calendar.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME));
                accountName.setText(calendar.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME));
                accountName.setVisibility( View.VISIBLE );
            }
            return convertView;
        }

    }

    public void setCallback(IEdoDataCallback callback) {
        this.resultCallback = callback;
    }

    /**
     * Receives the data service requested in onCreate; data is cast to IEdoDataService, which the
     * OK handler then uses.
     */
    @Override
    public void callback(int result, Object data) {
        dataService = (IEdoDataService)data;
    }
}
