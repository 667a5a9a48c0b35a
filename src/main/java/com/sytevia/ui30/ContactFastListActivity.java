/*
 * Lets the user pick a phone number or an email address from the device contacts, or type one by
 * hand, and hands it back to the calling screen as an activity result carrying "name", MODE and
 * either "phone" or "email". The mode is read once from the launching intent and shared by the
 * load task, the adapter and both result paths. On creation a background task loads the full list
 * through EdoContactHelper.readContacts and gives it to the adapter. Each change to the search box
 * runs the adapter's filter, which queries the helper again with the lowercased text and replaces
 * the adapter's list. The adapter's contacts field is therefore written by both the load task and
 * the filter, and the load task yields to any search typed in the meantime.
 */
package com.sytevia.ui30;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoInputDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoUtilities;

import java.util.List;
import java.util.Locale;

public class ContactFastListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    CommonTitle titleBar;
    /**
     * Key read from the launching extras and also written back into every result intent, so the
     * caller can tell which kind of value came back.
     */
    public static final String MODE="mode";
    ListView listView;
    EditText searchEdit;
    ContactListAdapter adapter;
    // 0 = phone numbers, anything else = email addresses
    int contactMode=1;
    ProgressBar progressBar;
    static final String TAG=ContactFastListActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact2);
        Bundle extras=getIntent().getExtras();
        if(extras!=null)
            contactMode=extras.getInt(MODE, 1);
        progressBar = (ProgressBar) findViewById(R.id.activity_contact_progressbar);
        listView = (ListView) findViewById(R.id.activity_contact_list);
        listView.setOnItemClickListener(this);
        // The adapter copies the mode once here, so its rows keep this layout for the activity's
        // whole life.
        adapter = new ContactListAdapter(this,contactMode);
        listView.setAdapter(adapter);

        searchEdit = (EditText) findViewById(R.id.edit_search);


        titleBar = (CommonTitle) findViewById(R.id.activity_contact_title);
        titleBar.setLeftImgCallback(this);
        titleBar.setRightImgCallback(this);
        // Started only after every view field is assigned, because the task's callbacks use
        // progressBar, searchEdit and adapter.
        new ContactLoadTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so filtering runs only while the activity is started
        // and repeated restarts never attach the watcher twice.
        searchEdit.addTextChangedListener(searchWatcher);
    }

    @Override
    protected void onStop() {
        super.onStop();
        searchEdit.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onClick(View view) {
        // The left title image hides the keyboard and closes the screen. Any other clicked view,
        // which here is the right title image, opens the manual entry dialog.
        int nID = view.getId();

        if (nID == R.id.common_title_left_img) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            // No result is set on this path, so the caller receives RESULT_CANCELED.
            finish();
        }else{
            String title=contactMode==0?"Please input a phone number.":  "Please input an email address.";
            // Mode 0 brings up the phone keypad. Every other mode gets the email keyboard.
            int inputType=contactMode==0? InputType.TYPE_CLASS_PHONE: InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            EdoDialogHelper.input(this,"Contact","",title,inputType,new SimpleFragmentDialogCallback(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which==DialogInterface.BUTTON_POSITIVE){
                        if(dialog instanceof EdoInputDialogFragment){
                            // Trimming makes whitespace-only input count as empty in the checks
                            // below.
                            String content=((EdoInputDialogFragment) dialog).getInputString().trim();
                            if(contactMode==0){
                                if(!TextUtils.isEmpty(content)){
                                    Intent intent=new Intent();
                                    // The typed number is looked up to find a display name. With
                                    // no match the name is an empty string, and with several
                                    // matches the first one is used.
                                    String[] names=EdoContactHelper.getContactNamesByTelOrEmail(content,null);
                                    if(names.length==0){
                                        intent.putExtra("name","");
                                    }else{
                                        intent.putExtra("name",names[0]);
                                    }
                                    intent.putExtra(MODE, contactMode);
                                    intent.putExtra("phone",content);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }else{
                                    EdoDialogHelper.alert(ContactFastListActivity.this, R.string.invalid_phone_no);
                                }
                            }else{
                                // Only checkEmail decides acceptance. The empty or non-empty split
                                // below just picks which error message to show.
                                if (EdoUtilities.checkEmail(content)){
                                    Intent intent=new Intent();
                                    String[] names=EdoContactHelper.getContactNamesByTelOrEmail(null,content);
                                    if(names.length==0){
                                        intent.putExtra("name","");
                                    }else{
                                        intent.putExtra("name",names[0]);
                                    }
                                    intent.putExtra(MODE, contactMode);
                                    intent.putExtra("email",content);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }else{
                                    if(TextUtils.isEmpty(content)){
                                        EdoDialogHelper.alert(ContactFastListActivity.this, R.string.invalid_email_empty);
                                    }else {
                                        EdoDialogHelper.alert(ContactFastListActivity.this, R.string.invalid_email);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // Name and value are read back from the row's own text views instead of from the adapter,
        // whose getItem gives no data.
        TextView name=(TextView)view.findViewById(R.id.item_contact_name);
        TextView emailOrTel=(TextView)view.findViewById(R.id.item_contact_tel_email);
        Intent intent=new Intent();
        intent.putExtra("name", name.getText().toString());
        intent.putExtra(MODE,contactMode);

        if(contactMode==0){
            intent.putExtra("phone", emailOrTel.getText().toString());
        }else{
            intent.putExtra("email",emailOrTel.getText().toString());
        }
        setResult(RESULT_OK,intent);
        finish();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Declared as an inner class so it can read contactMode and write to the outer activity's
     * adapter and views. doInBackground runs on a worker thread, and the other callbacks run on
     * the UI thread.
     */
    class ContactLoadTask extends AsyncTask<Void,Void,List<ContentValues>> {

        @Override
        protected List<ContentValues> doInBackground(Void... voids) {
            return readContacts(voids);
        }

        @Override
        protected void onPostExecute(List<ContentValues> contentValuesList) {
            showContacts(contentValuesList);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected List<ContentValues> readContacts(Void... voids) {
            // A null filter string asks the helper for the unfiltered list in the current mode.
            return EdoContactHelper.readContacts(null,contactMode);
        }

        protected void showContacts(List<ContentValues> contacts) {
            progressBar.setVisibility(View.GONE);
            // A search typed during the load keeps its filtered list.
            if (searchEdit.getText().length() > 0) {
                // On this path the freshly loaded list is dropped in favour of a new filter query,
                // and the empty view is left unchanged.
                adapter.getFilter().filter(searchEdit.getText());
                return;
            }
            // Assigned directly here, which is safe because onPostExecute runs on the UI thread,
            // the same thread as publishResults.
            adapter.contacts = contacts;
            adapter.notifyDataSetChanged();

            // The empty view is shown for a null list as well as for a list with no entries.
            if (contacts == null || contacts.size() == 0) {
                findViewById(R.id.activity_contact_empty_view).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.activity_contact_empty_view).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Holds the current rows as ContentValues, keyed by contact column names, and renders them
     * according to the mode given at construction.
     */
    static class ContactListAdapter extends BaseAdapter implements Filterable {
        List<ContentValues> contacts;
        int displayMode;
        ContactFilter filter;
        Activity activity;
        public ContactListAdapter(Activity activity,int displayMode){
            this.displayMode=displayMode;
            this.activity=activity;
            this.filter=new ContactFilter();
        }
        @Override
        public int getCount() {
            // Before the first load the list is null, so zero rows are reported and getView is
            // never called with a null list.
            return contacts==null? 0 : contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Rows recycled by the ListView are reused, and a new row is inflated only when none
            // is offered.
            if(convertView==null){
                convertView=activity.getLayoutInflater().inflate(R.layout.item_contact,parent,false);
            }
            TextView nameTView=(TextView)convertView.findViewById(R.id.item_contact_name);

            TextView emailOrTelTView=(TextView)convertView.findViewById(R.id.item_contact_tel_email);
            ContentValues cv=contacts.get(i);
            // Phone mode always shows display_name and data1 as they are.
            if(displayMode==0){
                nameTView.setText(cv.getAsString("display_name"));
                emailOrTelTView.setText(cv.getAsString("data1"));
            }else{
                // The name falls back through display_name, display_name_alt, data4 and then
                // data1. A row holding only data1 therefore shows the address on both lines.
                String name=null;
                if(cv.containsKey("display_name")){
                    name=cv.getAsString("display_name");
                }else if(cv.containsKey("display_name_alt")){
                    name=cv.getAsString("display_name_alt");
                }else if(cv.containsKey("data4")){
                    name=cv.getAsString("data4");
                }else{
                    name=cv.getAsString("data1");
                }
                nameTView.setText(name);
                String email=cv.getAsString("data1");
                emailOrTelTView.setText(email);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private  class ContactFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults=new FilterResults();
                // Runs on the Filter's worker thread. Locale.US keeps the lowercasing independent
                // of the device language, so locale-specific case rules do not change the query
                // text.
                List<ContentValues> result= EdoContactHelper.readContacts(charSequence.toString().toLowerCase(Locale.US), displayMode);
                filterResults.values=result;
                filterResults.count=result.size();
                return filterResults;
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {

                return super.convertResultToString(resultValue);
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A null result keeps the previous list. A non-null empty list replaces it and
                // then leads to notifyDataSetInvalidated, because its count is 0.
                if(filterResults.values!=null){
                    contacts=(List<ContentValues>)filterResults.values;
                }
                if(filterResults.count>0){
                    notifyDataSetChanged();
                }else{
                    notifyDataSetInvalidated();
                }
            }
        }

    }

    /**
     * Fires on every edit, including deletions down to an empty box, and each edit sends the whole
     * current text to the filter.
     */
    private TextWatcher searchWatcher = new TextWatcher()
    {

        public void afterTextChanged(Editable s)
        {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {

            if (adapter != null)
            {
                adapter.getFilter().filter(s);
            }
        }
    };
}
