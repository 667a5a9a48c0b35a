/*
 * Hosts a web view that renders task cards and exposes public JS-prefixed methods that the page
 * script calls back into. LoadCardAsync serializes a task list to JSON on a background thread and
 * builds an edo.loadCardList script. On the UI thread it then sends the device/user script and the
 * card script to webView, and calls postLoadCardList and dismissProgressBar. The JS methods parse
 * their string arguments, start activities, show dialogs or run HTTP requests, and answer
 * asynchronous work through edo.callback scripts sent to the web view. Ten of them are throttled
 * by forbidDoNow, which shares one lastActionTime across all of them. Subclasses supply the
 * progress bar methods and assign webHost and webView before these paths run.
 */
package com.sytevia.ui30;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.R;
import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.sytevia.webengine40.EdoRoutingHelper;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivityWithCardJS extends BaseActivity {
    /**
     * Instance field rather than a constant; CardWebHost also reads it through its activity
     * reference for its own log line.
     */
    public String TAG = "SmartTaskActivity";
    /**
     * These card list type codes become the second argument of edo.loadCardList; no code is
     * defined for 4.
     */
    protected static final int CLT_SMARTLIST = 1;
    protected static final int CLT_HISTORY = 2;
    protected static final int CLT_GROUP = 3;
    protected static final int CLT_SCHEDULE = 5;
    /**
     * Time of the last action forbidDoNow let through, in epoch milliseconds. It starts at 0, so
     * the first guarded call always passes.
     */
    private long lastActionTime;
    /**
     * Assigned outside this class; the JS methods that use it return early or skip sending while
     * it is null.
     */
    protected CardWebHost webHost;
    protected EdoWebView webView;
    /**
     * Task count from the most recent load. It is written on the background thread in
     * doInBackground and read on the UI thread in onPreExecute.
     */
    protected int currTaskCount = 0;

    /**
     * Runs on the UI thread after the scripts have been sent, and also when building them failed.
     * The default does nothing.
     */
    protected void postLoadCardList(){

    }
    public class LoadCardAsync extends AsyncTask<Void, Void, Void>{
        private List<Task> tasks;
        private int cardListType;
        private String loadCardScript = null;
        private String deviceUserScript = null;
        private boolean progressShown = false;
        /**
         * The list is only stored here; it is read and serialized later, on the background thread.
         */
        public LoadCardAsync(List<Task> tasks, int cardListType){
            this.tasks = tasks;
            this.cardListType = cardListType;
        }

        @Override
        protected void onPreExecute() {
            // The spinner appears only while the previous load produced zero tasks, or before any
            // load has finished. A refresh after a load of 5 tasks does not show it.
            if (currTaskCount == 0){
                showProgressBar();
                progressShown = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                EdoLog.e(TAG, "edo.loadCardList begin");
                // If tasks is null, the exception is caught here and loadCardScript stays null, so
                // onPostExecute sends nothing.
                currTaskCount = tasks.size();
                // escapeEcmaScript escapes quotes and backslashes in the JSON so it fits inside
                // the single-quoted JS literal. With cardListType 2 the result reads
                // edo.loadCardList('[...]', 2);.
                loadCardScript = String.format("edo.loadCardList('%s', %d);", StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(tasks)), cardListType);
                // loadCardScript is already assigned, so a failure here still lets the card list
                // be sent, just without the device/user script.
                deviceUserScript = EdoWebdoEngine.loadDeviceAndUser();
                EdoLog.e(TAG, "edo.loadCardList end currTaskCount = " + currTaskCount);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When present, the device/user script is always sent before the card script.
            if (loadCardScript != null){
                if (deviceUserScript != null)
                    webView.sendJavascript(deviceUserScript);
                webView.sendJavascript(loadCardScript);
            }
            postLoadCardList();
            // Called whether or not onPreExecute showed the progress bar.
            dismissProgressBar();
        }
    }
    /**
     * Passes the owning activity to setJSInterface and turns off web view animation. It keeps the
     * activity reference for logging in handleMessage.
     */
    static class CardWebHost extends EdoWebHost {
        BaseActivityWithCardJS activity;
        public CardWebHost(BaseActivityWithCardJS activity) {
            super(activity);
            setJSInterface(activity);
            setAnimateWebView(false);
            this.activity = activity;
        }
        @Override
        public void handleMessage(Message msg) {
            // The base class handles every message first. Code 1103 only adds a debug log here.
            super.handleMessage(msg);
            switch (msg.what) {
                case 1103: // MSG_OP_PAGE_FINISH
                    EdoLog.d(activity.TAG, "MSG_OP_PAGE_FINISH");
                    break;
            }
        }
    }

    protected abstract void showProgressBar();
    protected abstract void dismissProgressBar();

    public void JSToast(String msg) {
        EdoDialogHelper.toast(msg);
    }

    /**
     * Expects JSON such as {"taskId":"a1","taskType":3}. A missing taskId becomes "" and a missing
     * taskType becomes 0, and both lead to the "can not view" toast. Malformed JSON leaves taskId
     * null, with the same result.
     */
    public void JSGotoTaskDetail(String taskJson) {

        Intent intent = null;
        if (!forbidDoNow()) {
            String taskId = null;
            int taskType = 0;
            try {
                JSONObject json = new JSONObject(taskJson);
                taskId = json.optString("taskId");
                taskType = json.optInt("taskType");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(taskId) && (taskType != 0)) {
                // ActivityUtils may return null for a type it cannot open; the null check below
                // turns that into the toast.
                intent = ActivityUtils.getIntent(this, taskId, taskType);
            }
            if (intent != null) {
                startActivity(intent);
            } else {
                EdoDialogHelper.toast("can not view this task");
            }
        }
    }

    @Deprecated
    public void JSOpenUrl(String  paramsJson) {
        if (!forbidDoNow()) {
            String url = null;
            try {
                JSONObject json = new JSONObject(paramsJson);
                url = json.optString("targetUrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(url)) {
                EdoDialogHelper.toast("failed");
            } else if (EdoRoutingHelper.process(this, url)) {
                EdoLog.d(TAG, "JSOpenUrl, Processed by RoutingHelper");
            } else {
                Intent intent = new Intent(this, EdoWebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    /**
     * Same routing as JSOpenUrl, but the URL arrives as a plain string instead of inside JSON.
     */
    public void JSOpenWebview(String url,String taskId){
        if (!forbidDoNow()) {
            if (TextUtils.isEmpty(url)) {
                EdoDialogHelper.toast("failed");
            } else if (EdoRoutingHelper.process(this, url)) {
                EdoLog.d(TAG, "JSOpenWebview, Processed by RoutingHelper");
            } else {
                Intent intent = new Intent(this, EdoWebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    }

    /**
     * Not throttled by forbidDoNow. A non-numeric featureNumber stays 0 and opens
     * PremiumWebActivity; "150" opens BusinessWebActivity. fixFeatureId is applied in both cases.
     */
    public void JSStartPremiumFlow(String elementId,String featureNumber) {
        Intent intent = null;
        int featureId = 0;
        try {
            featureId = Integer.parseInt(featureNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // feature ids from 100 up belong to business features
        if (featureId >= 100) {
            intent = new Intent(this, BusinessWebActivity.class);
        } else {

            intent = new Intent(this, PremiumWebActivity.class);
        }

        intent.putExtra("featureId", PremiumWebActivity.fixFeatureId(featureId));
        startActivity(intent);
    }

    /**
     * Expects {"taskType":n,"title":"..."}. Because getString throws when title is missing,
     * taskType is read first and keeps its value while title stays "". The activity starts even
     * when the JSON fails to parse.
     */
    public void JSShowMore(String filterStr) {
        if (!forbidDoNow()) {
            int taskType = 0;
            String title = "";
            try {
                JSONObject json = new JSONObject(filterStr);
                taskType = json.optInt("taskType");
                title = json.getString("title");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, GroupedTaskWebActivity.class);
            intent.putExtra("TASK_TYPE", taskType);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    @SuppressWarnings("unused")
    // Log event
    public void JSLogEvent(String eventName, String eventParamsJSON) {
        // Events without a name are dropped silently.
        if (eventName == null || eventName.length() == 0)
            return;

        JSONObject eventParams = null;
        // Invalid parameter JSON is logged, and the event falls back to logEvent without
        // parameters.
        if (eventParamsJSON != null && eventParamsJSON.length() > 0) {
            try {
                eventParams = new JSONObject(eventParamsJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Log the event
        if (eventParams != null)
            EdoReporting.logEventWithParams(eventName, eventParams);
        else
            EdoReporting.logEvent(eventName);
    }

    /**
     * A valid featureId takes priority over the task fields. For ("t1","3","x"), featureStr fails
     * to parse, the catch resets featureId to -1, and the task path opens type 3. For
     * ("t1","x","5"), parsing stops at typeStr, so both values are -1 and only a warning is
     * logged.
     */
    public void JSDisplayTask(String id, String typeStr, String featureStr) {
        if (!forbidDoNow()) {

            int taskType = -1;
            int featureId = -1;
            try {
                taskType = Integer.parseInt(typeStr);
                featureId = Integer.parseInt(featureStr);
            } catch (Exception e) {
                e.printStackTrace();
                featureId = -1;
            }
            Intent intent;

            if (featureId != -1) {
                if (featureId >= 100) {

                    intent = new Intent(BaseActivityWithCardJS.this, BusinessWebActivity.class);
                } else {

                    intent = new Intent(BaseActivityWithCardJS.this, PremiumWebActivity.class);
                }

                intent.putExtra("featureId", PremiumWebActivity.fixFeatureId(featureId));
                // Only this path sets is_activity_result; JSStartPremiumFlow starts the same
                // activities without it.
                intent.putExtra("is_activity_result", true);

                startActivity(intent);
            } else {
                if (!TextUtils.isEmpty(id) && taskType != -1) {
                    intent = ActivityUtils.getIntent(this, id, taskType);
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        EdoDialogHelper.toast("can not view this task");
                    }
                } else {
                    EdoLog.w(TAG, "JSDisplayTask error");
                }
            }
        }
    }

    /**
     * Turns a JSON object from the page into string key/value pairs for QuickActionsHelper.share.
     */
    public void JSShareTask(String dataStr) {
        if (!forbidDoNow()) {

            HashMap<String, String> data = new HashMap<>();
            try {
                // JS passes in a JSON object; string values are kept, others are serialized to JSON.
                JsonNode taskJson = EdoUtilities.jsonMapper().readTree(dataStr);
                HashMap<String, Object> tmp = EdoUtilities.jsonMapper().convertValue(
                        taskJson,
                        new TypeReference<HashMap<String, Object>>() {
                        }
                );
                for (String key : tmp.keySet()) {
                    Object value = tmp.get(key);
                    // For {"title":"Lunch","count":2,"tags":["a"]}, title stays "Lunch", count
                    // becomes "2", and tags becomes the JSON text ["a"].
                    if (value instanceof String) {
                        data.put(key, value.toString());
                    } else {
                        data.put(key, EdoUtilities.objToJsonString(value));
                    }
                }
            } catch (Exception e) {
                // If parsing fails, data stays empty and the toast below is shown. An exception
                // partway through the loop keeps the entries already added.
                e.printStackTrace();
            }
            // An empty object {} also ends up here.
            if (data.isEmpty()) {
                EdoDialogHelper.toast("No information to share.");
            } else {
                QuickActionsHelper.share(BaseActivityWithCardJS.this, data, "Send message via");
            }
        }
    }

    @SuppressWarnings("unused")
    // create account entry
    public void JSCreateAccount() {
        if (!forbidDoNow()) {
            Intent intent = new Intent(this, SignupOrLoginActivity.class);
            intent.putExtra("type", 1); //CreateAccount
            startActivity(intent);

        }
    }

    public void JSEverNotePromo()
    {
        if (!forbidDoNow()) {
            Intent intent = new Intent(this, AccountInfoActivity.class);
            intent.putExtra("account_type", "Evernote");
            startActivity(intent);
        }

    }

    @SuppressWarnings("unused")
    // JS to native heartbeat callback
    public void JSHeartBeat(String seq) {
        // Sends message 1106 with the sequence string to the web host's handler. It is dropped
        // when webHost is null.
        Message msg = Message.obtain();
        msg.what = 1106;
        msg.obj = seq;
        if (webHost != null)
            webHost.sendMessage(msg);
    }

    /**
     * Performs an HTTP request for the page through an AQuery AjaxCallback. When the response
     * arrives, it sends edo.callback(jsFunc, json) to the web view taken from webHost.
     */
    @SuppressWarnings("unused")
    public void JSAjax(String url, String dataStr, final String jsFunc, final String message) {
        if (webHost == null) {
            return;
        }

        final FragmentActivity host = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (host == null || webView == null) {
            return;
        }
        // The reply JSON carries url, status, message, an optional tag (the message argument),
        // result, and headers when a result exists.
        AjaxCallback<String> cb = new AjaxCallback<String>() {

            @Override
            public void callback(String url, String result, AjaxStatus status) {
                handleResponse(url, result, status);
            }

            public void handleResponse(String url, String result, AjaxStatus status) {
                JSONObject json = new JSONObject();
                String errMsg = null;

                try {
                    json.put("url", url);

                    int code = status.getCode();
                    json.put("status", code);
                    // A 2xx code reports the status message. Code -101 is reported with the
                    // network_error string resource. Any other code reports the status error, or
                    // the status message when the error is empty.
                    if (code > 199 && code < 300) {
                        json.put("message", status.getMessage());
                    } else {
                        if (code == -101) {
                            errMsg = getString(R.string.network_error);
                        } else {
                            errMsg = status.getError();
                            if (TextUtils.isEmpty(errMsg))
                                errMsg = status.getMessage();
                        }
                        json.put("message", errMsg);

                    }

                    if (message != null)
                        json.put("tag", message);

                    // A null result is sent as "" and no headers key is added.
                    if (result == null) {
                        json.put("result", "");
                    } else {
                        json.put("result", result);
                        List<Header> headers = status.getHeaders();
                        JSONObject jsonHeaders = new JSONObject();
                        json.put("headers", jsonHeaders);
                        // If a header name repeats, JSONObject.put keeps only the last value.
                        for (Header header : headers) {
                            jsonHeaders.put(header.getName(), header.getValue());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // jsFunc is inserted as given. Only the JSON payload is passed through
                // escapeEcmaScript, so it can sit inside the single-quoted literal.
                webView.sendJavascript(String.format("edo.callback('%s','%s');", jsFunc, StringEscapeUtils.escapeEcmaScript(json.toString())));
            }

        };

        // dataStr looks like {"method":"post","headers":{...},"params":...,"format":"urlencoded"}.
        // Settings applied before a parse exception are kept, and the rest are skipped. Without a
        // method, the callback keeps its default.
        if (!TextUtils.isEmpty(dataStr)) {
            try {
                JSONObject json = new JSONObject(dataStr);
                String method = json.optString("method");
                JSONObject headers = json.optJSONObject("headers");
                // AQuery method codes: 0 GET, 1 POST, 2 DELETE, 3 PUT; PATCH is sent as POST
                if (!TextUtils.isEmpty(method)) {
                    if ("post".equalsIgnoreCase(method)) {
                        cb.method(1);
                    } else if ("get".equalsIgnoreCase(method)) {
                        cb.method(0);
                    } else if ("put".equalsIgnoreCase(method)) {
                        cb.method(3);
                    } else if ("delete".equalsIgnoreCase(method)) {
                        cb.method(2);
                    } else if ("patch".equalsIgnoreCase(method)) {
                        cb.method(1);
                    } else {
                        EdoLog.e(TAG, "Not supported method:" + method);
                    }
                }

                if (json.has("params")) {
                    String type = json.optString("format");
                    Map<String, Object> params = new HashMap<>();
                    // With format "urlencoded", params must be a JSON object and each entry
                    // becomes a form field. Otherwise the params text is sent as a UTF-8
                    // StringEntity under the "%entity" key; an object there becomes its JSON text
                    // through optString.
                    if ("urlencoded".equals(type)) {
                        JSONObject paramsJson = json.optJSONObject("params");
                        Iterator<String> itt = paramsJson.keys();
                        while (itt.hasNext()) {
                            String name = itt.next();
                            Object value = paramsJson.get(name);
                            params.put(name, value);
                        }
                    } else {
                        String paramsStr = json.optString("params");
                        StringEntity entity = new StringEntity(paramsStr, "UTF-8");
                        params.put("%entity", entity);
                    }
                    cb.params(params);
                }

                if (headers != null) {
                    Iterator<String> itt = headers.keys();
                    while (itt.hasNext()) {
                        String name = itt.next();
                        String value = headers.optString(name);
                        cb.header(name, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The URL and String response type are set last, and the request then runs with
        // AQUtility's context.
        cb.url(url).type(String.class);
        cb.async(AQUtility.getContext());
    }

    @SuppressWarnings("unused")
    public void JSConfirm(String title, String text, final String func, String okBtnStr,
                          String cancelBtnStr) {
        // Shows a confirm dialog and reports the choice back through edo.callback with the func
        // name.
        if (forbidDoNow() || webHost == null)
            return;
        final FragmentActivity host = webHost.getHost();
        if (host == null)
            return;

        EdoDialogHelper.confirm(host, title, text, okBtnStr, cancelBtnStr,
                new SimpleFragmentDialogCallback() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK sends edo.callback('f',true); any other button sends false,
                        // and cancelling the dialog also sends false.
                        boolean bClicked = (which == DialogInterface.BUTTON_POSITIVE);
                        String jsCallback = "edo.callback('" + func + "'," + bClicked + ");";
                        webHost.sendJavascript(jsCallback);
                    }

                    @Override
                    public void cancel() {
                        String jsCallback = "edo.callback('" + func + "',false);";
                        webHost.sendJavascript(jsCallback);
                    }

                });
    }

    /**
     * Maps a page name from JSON such as {"page":"JSViewConnection"} to an activity class and
     * starts it. If a callback name is given, the result is reported back to the page.
     */
    public void JSOpenNativePage(String jsonData) {
        if (!forbidDoNow() && webHost != null) {
            final FragmentActivity host = webHost.getHost();
            if (host == null || TextUtils.isEmpty(jsonData)) {
                return;
            }
            JSONObject json = null;
            try {
                // the jsonData should look like {"page":"JSViewConnection"}
                json = new JSONObject(jsonData);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            String jsPage = json.optString("page");
            @SuppressWarnings("rawtypes")
            Class clazz = null;

            if ("JSViewConnection".equalsIgnoreCase(jsPage)) {
                // With neither account_type nor account_id present, the linked accounts list
                // opens; otherwise a single account's info page opens.
                clazz = TextUtils.isEmpty(json.optString("account_type")) && !json.has("account_id") ? LinkedAccountsActivity.class : AccountInfoActivity.class;
            } else if ("JSViewMergedContacts".equalsIgnoreCase(jsPage)) {
                clazz = ContactRestoreActivity.class;
            } else if ("JSViewExcludedContacts".equalsIgnoreCase(jsPage)) {
                clazz = DuplicateContactExcludedActivity.class;
            } else if ("JSShowCatchUpScreen".equalsIgnoreCase(jsPage)) {
                int featureId = json.optInt("featureId");
                // featureId 1 opens the Salesforce catch-up screen. Any other value, including 0
                // when the key is missing, opens the contacts one.
                if (featureId == 1)
                    clazz = SalesforceCatchupWebActivity.class;
                else
                    clazz = ContactsCatchupWebActivity.class;
            } else if ("JSViewAddedContacts".equalsIgnoreCase(jsPage)) {
                clazz = ContactAddedActivity.class;
            } else if ("JSRequestContactsList".equalsIgnoreCase(jsPage)) {
                clazz = ContactRequestActivity.class;
            } else if ("JSOpenWeb".equalsIgnoreCase(jsPage)) {
                clazz = EdoWebActivity.class;
            } else {
                EdoLog.e(TAG, "Can't open page:" + jsPage);
                return;
            }

            final Intent intent = new Intent(host, clazz);
            // EdoRoutingHelper copies the JSON fields into the intent extras, so the target
            // activity receives the page's parameters.
            EdoRoutingHelper.putExtra(intent, json);

            final String callbackName = json.optString("callback");
            // Without a callback the activity starts with CLEAR_TOP. With a callback, webHost
            // starts it for a result.
            if (TextUtils.isEmpty(callbackName)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                host.startActivity(intent);
            } else {
                IAsyncDataCallback callback = new IAsyncDataCallback() {
                    @Override
                    public void callback(int resultCode, Object data) {
                        handleResult(resultCode, (Intent) data);
                    }

                    public void handleResult(int resultCode, Intent data) {
                        // Success is true only for RESULT_OK. The returned Intent is not passed to
                        // the script, and the third argument is formatted from an empty string.
                        boolean success = (resultCode == Activity.RESULT_OK);
                        String eval = String.format("edo.callback('%s',%s,%s);", callbackName, success, "");
                        webHost.sendJavascript(eval);
                    }
                };
                webHost.startActivityForResult(intent, callback);
            }
        }
    }

    @SuppressWarnings("unused")
    public void JSSendAlarm(String msg) {
        // A null or empty message is reported as the literal text "Unknow".
        EdoReporting.logError("JS Runtime Error", TextUtils.isEmpty(msg) ? "Unknow" : msg);
    }

    /**
     * forbid doing something twice in a short time
     */
    public boolean forbidDoNow() {
        // Suppose the last accepted call was at 4500. A call at 5000 (500 ms later) is refused and
        // does not move lastActionTime, so the window is measured from the accepted call. A call
        // at 5501 passes. Any two guarded JS methods share this window, so a tap in one can block
        // the other.
        long currTime = System.currentTimeMillis();
        if (currTime - lastActionTime > 1000) {
            lastActionTime = currTime;
            return false;
        }
        EdoLog.e(TAG, "forbid doing now");
        return true;
    }
}
