/*
 * Lists Salesforce accounts fetched with the signed-in user's stored OAuth tokens, and returns the
 * chosen or newly created account's id and name to the calling screen through setResult. onCreate
 * wires the list, search box and title button, then loadAccounts fetches the first query page.
 * Each page callback chains loadNextPage while a next-page URL is present and fewer than 1000
 * records are held, appending into the shared records array. A 400 or 401 response triggers one
 * refreshToken call, which stores the new access token and restarts loadAccounts. The search
 * watcher feeds lowercased text to the adapter's filter, which scans the full activity records and
 * swaps in the matches, while the title button opens a name dialog that leads to createAccount.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.sytevia.account.User;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoInputDialogFragment;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Salesforce accounts
 * 
 */
public class SalesforceAccountListActivity extends BaseActivity implements View.OnClickListener{
    
    ListView listView;
    
    /**
     * Holds its own array, which is either the activity's records or a filtered copy produced by
     * its filter.
     */
    AccountAdapter adapter;
    
    ProgressBar progressBar;
    
    /**
     * Created lazily on the first title-button click and reused after that; it is shown before
     * createAccount posts and dismissed in that request's callback.
     */
    EdoLoadingDialogFragment loadingDialog;
    
    EditText searchEdit;
    
    CommonTitle title;
    
    /**
     * data set
     */
    JSONArray records;
    
    /**
     * current search text
     */
    String searchText;
    
    String emptyText = "";
    
    /**
     * whether the access token has already been refreshed once
     */
    boolean tokenRefreshed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesforce_accounts);
        
        progressBar = (ProgressBar)findViewById(R.id.activity_salesforce_accounts_progressbar);
        listView = (ListView)findViewById(R.id.activity_salesforce_accounts_list);
        adapter = new AccountAdapter();
        // The adapter also handles item clicks, so a click position indexes the adapter's current
        // array, which may be the filtered one.
        listView.setOnItemClickListener(adapter);
        listView.setAdapter(adapter);
        searchEdit = (EditText)findViewById(R.id.activity_salesforce_accounts_search_edit);
        searchEdit.addTextChangedListener(searchWatcher);
        // Kept hidden until the first page response arrives, whatever its status, so a search
        // cannot start before loading has been answered.
        searchEdit.setVisibility(View.INVISIBLE);
        
        title = (CommonTitle)findViewById(R.id.activity_salesforce_accounts_title);
        // The title's right image routes to this activity's onClick, which is the create-account
        // flow.
        title.setRightImgCallback(this);
        
        loadAccounts();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher registered in onCreate.
        searchEdit.removeTextChangedListener(searchWatcher);
    }

    @Override
    public void onClick(View v) {
        if(loadingDialog==null){
            loadingDialog = EdoDialogHelper.loading();
        }
        EdoDialogHelper.input(this, "Account", "", "", InputType.TYPE_CLASS_TEXT, new SimpleFragmentDialogCallback(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE){
                    String inputText = ((EdoInputDialogFragment)dialog).getInputString();
                    int textLength = inputText.length();
                    // Names of 1 to 200 characters go on; an empty entry or a 201-character one
                    // shows the alert and sends nothing. The length is taken untrimmed, so a name
                    // made only of spaces passes.
                    if(textLength>0&&textLength<201){
                        // Whatever the outcome, createAccount's callback dismisses this dialog.
                        loadingDialog.show(getSupportFragmentManager(), "loading");
                        createAccount(inputText);
                    }else{
                        EdoDialogHelper.alert(SalesforceAccountListActivity.this, "The account name should be 1~200 characters");
                    }
                }
            }
            
        });
        
    }
    
    private void loadAccounts(){
        User user = UserManager.getInstance().user();
        // Values are concatenated with a string, so a missing key yields the text "null" rather
        // than a null reference.
        String accessToken = user.salesforceAccount.get("accessToken")+"";
        String baseUrl = ""+user.salesforceAccount.get("instance_url");
        // Queries Id and Name of accounts that are not deleted, ordered by Name, against the
        // instance URL stored for the user.
        String url = String.format("%s/services/data/v32.0/queryAll/?q=SELECT+Id,Name+FROM+Account+WHERE+isDeleted+=+FALSE+ORDER+BY+Name", baseUrl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                int code = status.getCode();
                // The search box becomes visible on any response, errors included.
                searchEdit.setVisibility(View.VISIBLE);
                if(code==200){
                    progressBar.setVisibility(View.GONE);
                    // The first page replaces the data set, so a reload after a token refresh
                    // starts over instead of appending.
                    records = object.optJSONArray("records");
                    adapter.setRecords(records);
                    String nextRecordsUrl = object.optString("nextRecordsUrl");
                    if(!TextUtils.isEmpty(nextRecordsUrl)){
                        loadNextPage(nextRecordsUrl);
                    }
                }else if((code == 400||code == 401)&&!tokenRefreshed){
                    tokenRefreshed = true;
                    refreshToken();
                }else{
                    progressBar.setVisibility(View.GONE);
                    EdoDialogHelper.toast(R.string.network_error);
                }
            }
            
        };
        cb.header("Authorization","Bearer "+accessToken);
        cb.url(url).type(JSONObject.class);
        // Runs asynchronously, and the callback is delivered to this activity.
        cb.async(SalesforceAccountListActivity.this);
    }
    
    private void loadNextPage(String nextUrl){
        User user = UserManager.getInstance().user();
        String accessToken = user.salesforceAccount.get("accessToken")+"";
        String baseUrl = ""+user.salesforceAccount.get("instance_url");
        // nextUrl is appended after the queryAll path exactly as the response gave it.
        String url = String.format("%s/services/data/v32.0/queryAll/%s", baseUrl, nextUrl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                int code = status.getCode();
                if(code==200){
                    JSONArray records = object.optJSONArray("records");
                    int length = records.length();
                    // Appending under the activity lock keeps AccountFilter.performFiltering,
                    // which locks the same object, from reading the array in the middle of an
                    // append.
                    synchronized(SalesforceAccountListActivity.this){
                    for(int i=0;i<length;i++){
                        SalesforceAccountListActivity.this.records.put(records.optJSONObject(i));
                    }
                    }
                    // Passing the grown array in again reapplies the current search, so matches
                    // from the new page appear.
                    adapter.setRecords(SalesforceAccountListActivity.this.records);
                    String nextRecordsUrl = object.optString("nextRecordsUrl");
                    // Paging stops at 1000 held records. With 999 held another page is fetched;
                    // with 1000 or more it is not, even if a next URL remains.
                    if(!TextUtils.isEmpty(nextRecordsUrl)&&SalesforceAccountListActivity.this.records.length()<1000){
                        loadNextPage(nextRecordsUrl);
                    }
                }else if((code == 400||code == 401)&&!tokenRefreshed){
                    tokenRefreshed = true;
                    refreshToken();
                }else{
                    EdoDialogHelper.toast(R.string.network_error);
                }
            }
        };
        cb.header("Authorization","Bearer "+accessToken);
        cb.url(url).type(JSONObject.class);
        cb.async(SalesforceAccountListActivity.this);
    }
    
    private void refreshToken(){
        Properties properties = EdoEnvironment.getProperties("salesforce");
        String key = properties.getProperty("salesforce.consumer_key");
        String secret = properties.getProperty("salesforce.consumer_secret");
        final User user = UserManager.getInstance().user();
        String refreshToken = user.salesforceAccount.get("refreshToken")+"";
        // The token exchange sends the consumer key and secret from the "salesforce" properties
        // and the stored refresh token, all as query parameters.
        String url = String.format("https://login.salesforce.com/services/oauth2/token?grant_type=refresh_token&client_id=%s&client_secret=%s&refresh_token=%s", key, secret, refreshToken);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if(status.getCode()==200&&object!=null){
                    String accessToken = object.optString("access_token");
                    // Only the access token is updated in the user's account map; loadAccounts
                    // then reads it and reloads from the first page.
                    user.salesforceAccount.put("accessToken", accessToken);
                    loadAccounts();
                }else{
                    EdoDialogHelper.toast(R.string.network_error);
                }
            }
            
        };
        cb.url(url).type(JSONObject.class);
        cb.async(SalesforceAccountListActivity.this);
    }
    
    /**
     * Creates a Salesforce account with the given name and returns it as the result.
     */
    private void createAccount(final String name){
        User user = UserManager.getInstance().user();
        String accessToken = user.salesforceAccount.get("accessToken")+"";
        String baseUrl = ""+user.salesforceAccount.get("instance_url");
        String url = String.format("%s/services/data/v32.0/sobjects/Account/", baseUrl);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){

            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Dismissed first so that every outcome below, including the early return, leaves
                // no loading dialog on screen.
                loadingDialog.dismiss();
                int code = status.getCode();
                // 201 means the account was created. The new id from the response and the entered
                // name are returned the same way a list pick returns id and name.
                if(code==201){
                    Intent data = new Intent();
                    data.putExtra("id", object.optString("id"));
                    data.putExtra("name", name);
                    setResult(RESULT_OK, data);
                    finish();
                    EdoDialogHelper.toast(R.string.success);
                }else if(code==-101){
                    EdoDialogHelper.toast(R.string.network_error);
                }else{
                    String error = status.getError();
                    if(!TextUtils.isEmpty(error)){
                        try {
                            // The error body is read as a JSON array, so [{"message":"X"}] shows
                            // an alert reading X. A body that is not such an array, or has no
                            // message, falls through to the generic fail toast.
                            JSONArray jsonArray = new JSONArray(error);
                            if(jsonArray.length()>0){
                                String errorString = jsonArray.optJSONObject(0).optString("message");
                                if(!TextUtils.isEmpty(errorString)){
                                    EdoDialogHelper.alert(SalesforceAccountListActivity.this, errorString);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    EdoDialogHelper.toast(R.string.fail);
                }
            }
            
        };
        try {
            JSONObject postObject = new JSONObject();
            postObject.put("Name", name);
            String params = postObject.toString();
            StringEntity entity = new StringEntity(params,"UTF-8");
            
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            // The JSON body is passed as a StringEntity under the "%entity" key, so it is sent as
            // the raw request body rather than as form fields.
            paramsMap.put("%entity", entity);
            cb.header("Content-Type", "application/json");
            cb.header("Authorization","Bearer "+accessToken);
            cb.url(url).type(JSONObject.class).params(paramsMap);
            cb.async(SalesforceAccountListActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    class AccountAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Filterable{
        
        JSONArray records;
        
        Filter filter;
        
        /**
         * Replacing the array drops any previous filter result. If a search is active, the filter
         * reruns asynchronously against the activity's records and replaces this array again when
         * it publishes.
         */
        public void setRecords(JSONArray records){
            this.records = records;
            if(!TextUtils.isEmpty(searchText)){
                getFilter().filter(searchText);
            }
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return records==null?0:records.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            // Rows are recycled: a new simple_list_item_1 TextView is inflated and tinted only
            // when no view is passed in.
            if(convertView==null){
                textView = (TextView)getLayoutInflater().inflate(android.R.layout.simple_list_item_1,parent, false);
                textView.setTextColor(getResources().getColor(R.color.edo_gray_dark_text));
            }else{
                textView = (TextView)convertView;
            }
            // position indexes the adapter's array, which may be the filtered one.
            JSONObject object = records.optJSONObject(position);
            textView.setText(object.optString("Name"));
            return textView;
        }
        
        @Override
        public Filter getFilter(){
            if(filter==null){
                filter = new AccountFilter();
            }
            return filter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            try {
                // Returns Id and Name of the tapped row as the result and closes the activity.
                JSONObject object = records.optJSONObject(position);
                Intent data = new Intent();
                data.putExtra("id", object.optString("Id"));
                data.putExtra("name", object.optString("Name"));
                setResult(RESULT_OK, data);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private class AccountFilter extends Filter{

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                JSONArray filterArray = new JSONArray();
                // Locks the activity, matching the lock taken around the appends in loadNextPage.
                synchronized(SalesforceAccountListActivity.this){
                // filters the full activity data set, not the adapter's current (filtered) list
                JSONArray allRecords = SalesforceAccountListActivity.this.records;
                int length = allRecords == null ? 0 : allRecords.length();
                for(int i=0;i<length;i++){
                    JSONObject object = allRecords.optJSONObject(i);
                    String name = object.optString("Name");
                    // constraint arrives lowercased from the search watcher or from setRecords,
                    // and the name is lowercased too, so matching is a case-insensitive substring
                    // test. An empty constraint keeps every record.
                    if(name!=null&&name.toLowerCase(Locale.US).contains(constraint)){
                        filterArray.put(object);
                    }
                }
                }
                results.values = filterArray;
                results.count = filterArray.length();
                return results;
            }
            
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return super.convertResultToString(resultValue);
            }

            @Override
            protected void publishResults(CharSequence constraint,
                    FilterResults results) {
                if(results.values!=null){
                    // Only the adapter's array is replaced, so the activity's full records stay
                    // intact for later searches.
                    records = (JSONArray)results.values;
                }
                // When nothing matches, the list is invalidated instead of just being notified of
                // a change.
                if(results.count>0){
                    AccountAdapter.this.notifyDataSetChanged();
                }else{
                    AccountAdapter.this.notifyDataSetInvalidated();
                }
            }
            
        }
        
    }
    
    private TextWatcher searchWatcher = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Stored so setRecords can reapply it when new pages arrive.
            searchText = s.toString().trim().toLowerCase(Locale.US);
            if(adapter!=null){
                adapter.getFilter().filter(searchText);
            }
        }
        
    };

}
