/*
 * Shows the contacts returned by two completed-task queries, lets the user pick some and restores
 * the picked ones into the device contacts. onCreate builds the list with a select/unselect header
 * and a footer Restore button. loadTasks then fires both queries, whose callbacks fill the shared
 * adapter and count their answers in pendingRequests to know when to close the loading dialog.
 * restoreSelected writes items that carry "v2" rows straight to the device and sends the ids of
 * the rest to the server, which restoreCallback writes on answer. Both paths end in onRestoreDone,
 * which records the restored ids and drops the items from the list.
 */
package com.sytevia.ui30;

import android.accounts.Account;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.contact.EdoContactHelper;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.dal.EdoContactRestoredDAL;
import com.sytevia.gear.R;
import com.sytevia.ui30.adapter.ContactRestoreAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one onClick dispatches for the title text, both
 * header buttons and the footer restore button.
 */
public class ContactRestoreActivity extends BaseActivity implements View.OnClickListener{
    CommonTitle                                         title;
    View                                                selectAllBtn;
    View                                                unselectAllBtn;
    TextView                                            tipText;
    ListView                                            contactList;
    ContactRestoreAdapter<JSONObject>                   adapter;
    Button                                              restoreButton;
    /**
     * Created once in onCreate and reused: loadTasks and restoreSelected show it, and the response
     * handlers dismiss it.
     */
    EdoLoadingDialogFragment                            loadingDialog;
    // number of task requests answered so far; the loading dialog closes after both
    int                                                 pendingRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_DuplicateContactRestore");
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_contact_restore);
        title = (CommonTitle) findViewById(R.id.activity_contact_restore_title);
        title.setRightTextCallback(this);
        tipText = (TextView)findViewById(R.id.activity_contact_restore_tip_txt);
        contactList = (ListView)findViewById(R.id.activity_contact_restore_list);
        adapter = new ContactRestoreAdapter<>(this);
        // The header is inflated without a parent, and both header and footer are added before
        // setAdapter, which older Android versions require for ListView.
        View tmp = getLayoutInflater().inflate(R.layout.item_contact_duplicate_select_unselect_header, null);
        selectAllBtn = tmp.findViewById(R.id.item_duplicate_contact_header_select_btn);
        unselectAllBtn = tmp.findViewById(R.id.item_duplicate_contact_header_unselect_btn);

        selectAllBtn.setOnClickListener(this);
        unselectAllBtn.setOnClickListener(this);
        contactList.addHeaderView(tmp);

        LinearLayout layout = new LinearLayout(this);
        // Footer rows sit directly in the ListView, so they need AbsListView.LayoutParams rather
        // than a plain ViewGroup type.
        layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (getResources().getDimension(R.dimen.button_h)));
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_l);
        params.setMargins(0, margin, 0, margin);
        restoreButton = new Button(this);
        restoreButton.setLayoutParams(params);
        restoreButton.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.button_w_one));
        restoreButton.setText("Restore");
        restoreButton.setBackgroundResource(R.drawable.edo_button_blue_round);
        restoreButton.setOnClickListener(this);
        layout.addView(restoreButton);
        contactList.addFooterView(layout);
        contactList.setAdapter(adapter);
        // Both start hidden: the list is shown by the load callbacks once the adapter has rows,
        // and the button by onItemSelectedChanged when something is checked.
        restoreButton.setVisibility(View.GONE);
        contactList.setVisibility(View.GONE);
        // The dialog must exist before loadTasks, because loadTasks shows it at once.
        loadingDialog = EdoDialogHelper.loading();
        loadTasks();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // The restore button is built in code without an id, so it is matched by reference, while
        // the other views are matched by resource id.
        if ( v == restoreButton )
        {
            restoreSelected();
        }
        else if ( id == R.id.common_title_right_txt )
        {
            // The title's right text clears the whole restored-contacts table.
            EdoContactRestoredDAL.deleteAll();
        }
        else if ( id == R.id.item_duplicate_contact_header_select_btn )
        {
            adapter.selectAll(true);
        }
        else if ( id == R.id.item_duplicate_contact_header_unselect_btn )
        {
            adapter.selectAll(false);
        }

    }

    /**
     * Takes the current number of checked items; any count of zero or below hides the restore
     * button.
     */
    public void onItemSelectedChanged(int count){
        if ( count > 0 )
            restoreButton.setVisibility(View.VISIBLE);
        else
            restoreButton.setVisibility(View.GONE);
    }
    /**
     * Splits the checked items into two groups. Items restored from their ids go to the server,
     * and items with local row data are written straight to the device. Only the first entry of an
     * item's "contacts" array decides the group for the whole item. An item whose first entry
     * lacks "v2" and has three entries contributes three "_id" values.
     */
    void restoreSelected(){
        Collection<JSONObject> selected = adapter.getCheckedItems();
        ArrayList<String> restoreContactId = new ArrayList<>();
        ArrayList<JSONObject> restoreContacts = new ArrayList<>();
        for ( JSONObject item : selected )
        {
            JSONArray jsonArray = item.optJSONArray("contacts");
            // items without "v2" data are restored by the server from their ids
            if ( jsonArray.optJSONObject(0).optJSONArray("v2") == null )
            {
                int size = jsonArray.length();
                for ( int i = 0; i < size; i++ )
                {
                    restoreContactId.add(jsonArray.optJSONObject(i).optString("_id"));
                }
            }
            else
            {
                restoreContacts.add(item);
            }

        }


        // The copied columns are mimetype and data1 through data14. Empty values are skipped, so
        // each map holds only the columns that are present.
        String[] fields = new String[]{"mimetype", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14"};
        for ( JSONObject item : restoreContacts )
        {
            String accountType = item.optString("accountType");
            // The account is resolved once per item from sourceName and accountType, then used for
            // every contact in that item.
            Account account = EdoContactHelper.getAccount(item.optString("sourceName"), accountType);
            JSONArray jsonArray = item.optJSONArray("contacts");
            int size = jsonArray.length();
            for ( int i = 0; i < size; i++ )
            {
                ArrayList<HashMap<String, String>> data = new ArrayList<>();
                // Each contact's "v2" array holds one object per data row, and each row becomes
                // one column map in data.
                JSONArray contacts = jsonArray.optJSONObject(i).optJSONArray("v2");
                int len = contacts.length();
                for ( int j = 0; j < len; j++ )
                {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject obj = contacts.optJSONObject(j);
                    for ( String s : fields )
                    {
                        String value = obj.optString(s);
                        if ( TextUtils.isEmpty(value) )
                            continue;
                        map.put(s, value);
                    }
                    data.add(map);
                }

                // A note row is added after the copied rows, so each contact written here also
                // carries a "Restored from Helperly" note.
                HashMap<String, String> map = new HashMap<>();
                map.put("mimetype", "vnd.android.cursor.item/note");
                map.put("data1", "Restored from Helperly");
                data.add(map);
                EdoContactHelper.addDataToContact(null, data, account);
            }
        }

        // The server call happens only when at least one id was collected. Otherwise onRestoreDone
        // runs at once on the current thread, with no dialog shown by this method.
        if ( restoreContactId.size() > 0 )
        {
            String jsonrpcBody;
            // Builds a JSON-RPC 2.0 request by hand. Locale.US keeps the %d digits ASCII, and
            // sourceIds receives the serialized id list, for example ["a","b"], unquoted as a JSON
            // array.
            jsonrpcBody = String.format(Locale.US, "{\"jsonrpc\":\"2.0\",\"method\":\"recoveryContacts\",\"params\":{\"sequenceId\":\"%d\",\"deviceId\":\"%s\",\"sourceIds\":%s},\"id\":1}",
                    UserManager.getInstance().getSequenceId(), EdoUtilities.getDeviceId(), EdoUtilities.objToJsonString(restoreContactId));
            Map<String, Object> params = new HashMap<String, Object>();
            try
            {
                // AQuery sends a "%entity" param as the raw POST body. If the encoding fails,
                // params stays empty.
                params.put("%entity", new StringEntity(jsonrpcBody, "UTF-8"));
            }
            catch  (UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            loadingDialog.show(getSupportFragmentManager(), "loading");
            // The token is the MD5 of the exact body plus the security key, so the body string
            // must not change between hashing and sending.
            restoreCallback.header("EdoRequestToken", EdoUtilities.Md5(jsonrpcBody + EdoEnvironment.getEdoSecurityKey()));
            // uiCallback(false) delivers the response off the UI thread, which is why
            // handleRestoreResponse posts all its view work through AQUtility.post.
            restoreCallback.url(EdoEnvironment.getContactUrl() + "/storage/contact").type(String.class).params(params).uiCallback(false).async(AQUtility.getContext());
        }
        else
            onRestoreDone.run();

    }

    /**
     * Runs on the UI thread, either directly from restoreSelected or posted by restoreCallback.
     * For each checked item it stores any non-empty EDOUniqueID in the restored table and removes
     * the item from the collection returned by getData. When none are left, it shows the empty tip
     * and hides the list.
     */
    Runnable onRestoreDone = new Runnable() {
        @Override
        public void run() {
            loadingDialog.dismiss();
            Collection<JSONObject> selectedItems = adapter.getCheckedItems();
            Collection<JSONObject> values = adapter.getData();
            String uniqueId;
            for ( JSONObject item : selectedItems )
            {
                uniqueId = item.optString("EDOUniqueID");
                if ( !TextUtils.isEmpty(uniqueId) )
                {
                    //Put it into restore table
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("EDOUniqueID", uniqueId);
                    EdoContactRestoredDAL.insert(contentValues);

                }
                values.remove(item);
            }

            if ( values.size() == 0 )
            {
                tipText.setText(R.string.restore_contact_tips_empty);
                contactList.setVisibility(View.GONE);
            }
            else
                contactList.setVisibility(View.VISIBLE);
            // Clearing the selection and hiding the button leaves the screen with nothing checked,
            // ready for the next restore.
            adapter.selectAll(false);
            restoreButton.setVisibility(View.GONE);
            EdoDialogHelper.toast("Contacts restored successfully");
        }
    };
    EdoAjaxCallback restoreCallback = new EdoAjaxCallback() {
        @Override
        public void callback(String url, Object object, AjaxStatus status) {
            handleRestoreResponse(url, (String)object, status);
        }
        // Succeeds only when the response parses and result.code is 200. A missing result or code
        // throws and is caught, leaving restored false so the failure toast is shown. Contacts
        // written before such an exception stay on the device.
        public void handleRestoreResponse(String url, String response, AjaxStatus status){
            boolean restored = false;
            if ( response != null )
            {
                try
                {
                    JsonNode root = EdoUtilities.jsonMapper().readTree(response);

                    JsonNode result = root.get("result");
                    if ( result.get("code").asInt() == 200 )
                    {
                        JsonNode contacts = result.get("contacts");
                        int size = contacts.size();
                        for ( int i = 0; i < size; i++ )
                        {
                            JsonNode item = contacts.get(i);
                            // Entries without a "data" array cannot be rebuilt, so they are logged
                            // and skipped rather than failing the whole response.
                            JsonNode data = item.get("data");
                            if ( data == null )
                            {
                                EdoLog.w(TAG, "data from old version");
                                continue;
                            }
                            Account account = null;
                            // The account is set only when both account_name and account_type are
                            // present, and is otherwise passed as null.
                            if ( item.has("account_name") && item.has("account_type"))
                            {
                                String accountType = item.get("account_type").asText();
                                account = EdoContactHelper.getAccount(item.get("account_name").asText(), accountType);
                            }

                            ArrayList<HashMap<String, String>> normalItems = new ArrayList<>();
                            int dataSize = data.size();
                            for ( int j = 0; j < dataSize; j++ )
                            {
                                HashMap<String, String> map = new HashMap<>();
                                JsonNode obj = data.get(j);
                                // Unlike the local path, every field of the row is copied as text
                                // under its own name, with no fixed column list.
                                Iterator<String> it = obj.fieldNames();
                                while ( it.hasNext() )
                                {
                                    String key = it.next();
                                    map.put(key, obj.get(key).asText());
                                }
                                normalItems.add(map);
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("mimetype", "vnd.android.cursor.item/note");
                            map.put("data1", "Restored from Helperly");
                            normalItems.add(map);
                            EdoContactHelper.addDataToContact(null, normalItems, account);
                        }
                        restored = true;
                    }
                }
                catch ( Exception e  )
                {
                    e.printStackTrace();
                }

                // Success is posted, not run, because this handler runs off the UI thread and
                // onRestoreDone touches views.
                if ( restored )
                    AQUtility.post(onRestoreDone);
            }
            // This covers a null response, a parse error and a code other than 200, all of which
            // share the same failure toast.
            if ( !restored )
            {
                AQUtility.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        EdoDialogHelper.toast("Contacts restored failed.");
                    }
                });

            }
        }
    };
    /**
     * Sends two completed-task queries with the same parameters except taskType. Each response is
     * handled on its own and appended to the shared adapter, so rows from both appear together in
     * arrival order.
     */
    private void loadTasks(){
        loadingDialog.show(getSupportFragmentManager(), "loading");
        EdoAjaxCallback callback = new EdoAjaxCallback(){
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                handleTasksResponse(url,(String)object,status);
            }
            public void handleTasksResponse(String url, String response, AjaxStatus status){
                // Every answer counts, even a null response, so the dialog closes when the second
                // of the two callbacks arrives, in either order.
                pendingRequests++;
                if ( pendingRequests == 2 )
                    loadingDialog.dismiss();
                if ( response != null )
                {
                    try
                    {
                        JSONArray generationList;
                        JSONObject body = new JSONObject(response);
                        generationList = body.optJSONArray("genericList");
                        // Any non-empty list switches the tip to the restore text. The empty text
                        // is set only by onRestoreDone.
                        if ( generationList.length() > 0 )
                            tipText.setText(R.string.restore_contact_tips);
                        for ( int i = 0; i < generationList.length(); i++ )
                        {
                            JSONObject item = generationList.optJSONObject(i);
                            JSONObject payload = item.optJSONObject("payload");
                            // A payload is kept when its "added" flag is missing or true, and
                            // dropped only when the flag is present and false.
                            if ( !payload.has("added") || payload.optBoolean("added")) {
                                // completedDate comes in seconds and is stored in milliseconds,
                                // for example 1700000000 becomes 1700000000000.
                                payload.put("completedDate", item.optLong("completedDate")*1000);
                                adapter.addData(payload);
                            }
                        }
                        if ( adapter.getCount() > 0 )
                            contactList.setVisibility(View.VISIBLE);
                        else
                            contactList.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }
                    catch ( Exception e  )
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        EdoAjaxCallback duplicatesCallback = new EdoAjaxCallback(){
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                handleDuplicatesResponse(url, (String)object, status);
            }
            public void handleDuplicatesResponse(String url, String response, AjaxStatus status){
                pendingRequests++;
                if ( pendingRequests == 2 )
                    loadingDialog.dismiss();
                try
                {
                    if ( response != null )
                    {
                        JSONObject body = new JSONObject(response);
                        JSONArray arr = body.optJSONArray("genericList");
                        if ( arr.length() > 0 )
                            tipText.setText(R.string.restore_contact_tips);

                        for ( int i = 0; i < arr.length(); i++ )
                        {
                            JSONObject item = arr.optJSONObject(i);
                            // Like the other handler, this converts seconds to milliseconds once
                            // per task and stamps the value on each kept duplicate.
                            long completedDate = 1000*item.optLong("completedDate");
                            JSONObject payload = item.optJSONObject("payload");
                            JSONArray duplicates = payload.optJSONArray("duplicates");
                            JSONArray excluded = payload.optJSONArray("excluded");
                            int excludedSize = 0;
                            if ( excluded != null )
                                excludedSize = excluded.length();
                            // Each duplicate is checked against every entry of "excluded" by
                            // EDOUniqueID. A match skips it, and a missing excluded array skips
                            // nothing.
                            for ( int j = 0; j < duplicates.length(); j++ )
                            {
                                JSONObject object = duplicates.optJSONObject(j);
                                boolean isExcluded = false;
                                for ( int k = 0; k < excludedSize; k++ )
                                {
                                    if ( excluded.optString(k).equals(object.optString("EDOUniqueID")) )
                                    {
                                        isExcluded = true;
                                        break;
                                    }
                                }
                                if ( !isExcluded )
                                {
                                    object.put("completedDate", completedDate);
                                    adapter.addData(object);
                                }
                            }
                        }
                        if ( adapter.getCount() > 0 )
                            contactList.setVisibility(View.VISIBLE);
                        else
                            contactList.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                }
                catch ( Exception e  )
                {
                    e.printStackTrace();
                }
            }
        };
        // The counter is reset before either request is sent, so both callbacks count from zero.
        pendingRequests = 0;
        Map<String, String> params = new HashMap<String, String>();
        params.put("taskType", String.valueOf(7));
        // staleTime is now in seconds minus 30 days (2,592,000 s). For example, 1,700,000,000
        // gives 1,697,408,000.
        params.put("staleTime", String.valueOf(System.currentTimeMillis()/1000 - 30*24*60*60));
        String serverUrl = EdoEnvironment.getServerUrl();
        String url;
        // The URL is built before taskType is overwritten below, so the first request keeps its
        // own value even though both share the params map.
        url = EdoUtilities.buildUrl(serverUrl, "/persistence/getCompletedTasks", EdoUtilities.getDeviceId(), params);

        callback.url(url).type(String.class).async(AQUtility.getContext());

        // Overwriting taskType in the same map must happen after the first buildUrl call, or both
        // queries would ask for the same task type.
        params.put("taskType", String.valueOf(2077));
        duplicatesCallback.url(EdoUtilities.buildUrl(serverUrl, "/persistence/getCompletedTasks", EdoUtilities.getDeviceId(), params)).
                type(String.class).async(AQUtility.getContext());
    }

}
