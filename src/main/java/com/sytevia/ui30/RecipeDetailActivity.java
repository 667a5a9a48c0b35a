/*
 * Shows one recipe's settings in an embedded web page and relays state between that page and the
 * data service. setupViews attaches the web view and the RecipeDetailWebHost, reads the launch
 * extras and requests the service. callback then pushes the recipe definition and saved preference
 * into the page with edo.loadDodef. The page answers through handleMessage on the host, which
 * saves settings, updates the title, re-checks permissions or closes the screen. The enabled field
 * is shared by the activity, its data listener and the host, and recomputed values go back to the
 * page through edo.refreshDodefInfo. A back press is sent to the page first, with a 4 second
 * fallback that closes the screen unless something cancels it.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.common.EdoGeoFence;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class RecipeDetailActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback,Runnable{
    EdoWebView webView;
    RecipeDetailWebHost webHost;
    ViewGroup webContainer;

    /**
     * Null until callback finds the recipe for taskType; the data-change listener skips its work
     * while it is null.
     */
    Recipe recipe;
    CommonTaskDetailTitle titleView;
    /**
     * Read from the TASK_TYPE extra and used as the recipe id for getRecipeById, the preference
     * key and the settings save.
     */
    int taskType;

    IEdoDataService dataService;

    boolean backToSmartList;
    /**
     * Current enabled state sent to the page; written by callback, refreshEnabledState, the
     * data-change listener and the host's 1301 and 1302 messages.
     */
    boolean enabled;
    /**
     * When true, callback sends enabled as true whatever recipe.isActive() returns.
     */
    boolean forceEnable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    /**
     * taskType is still unset when the web host is created here, because the extras are read at
     * the end of this method.
     */
    void setupViews()
    {
        setContentView(R.layout.activity_recipe_detail);
        webHost = new RecipeDetailWebHost(this);
        webContainer = (ViewGroup) findViewById(R.id.activity_recipe_setting_webview_container);

        webView = EdoWebdoEngine.getWebView(3);
        webView.attachWebview(webHost, webContainer);

        titleView =  (CommonTaskDetailTitle)findViewById(R.id.activity_recipe_setting_title);
        titleView.setOnClickListener(this);
        titleView.setWebHost(webHost);

        // Passes this activity as the callback, so the connected service arrives in callback(),
        // which looks up the recipe by the taskType read from the extras below.
        EdoApplication.getDataService(this);
        webHost.onCreate();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            backToSmartList = extras.getBoolean("backToSmartList");
            taskType = extras.getInt("TASK_TYPE");
            forceEnable = extras.getBoolean("forceEnable",false);
        }

        EdoReporting.logEventForTaskType("Pref", taskType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        webHost.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        webHost.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webHost.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webHost.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The host is told first, then the type 2 listener registered in callback is removed;
        // dataService stays null if the service never connected, so there is nothing to remove.
        webHost.onDestory();

        if (dataService != null){
            dataService.disconnect(dataChangedListener, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // With no stored service, the result is held until the service is obtained and then
        // forwarded to the host; otherwise it is forwarded at once.
        if (dataService == null) {
            EdoApplication.getDataService(new IEdoDataCallback() {
                @Override
                public void callback(int status, Object obj) {
                    webHost.onActivityResult(requestCode, resultCode, data);
                }
            });
        } else {
            webHost.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * callback after connect to service
     *
     * @param obj
     *      obj is IEdoDataService
     */
    @Override
    public void callback(int status, Object obj) {
        // A connection that completes after the activity is destroyed is ignored.
        if (!destroyed) {
            dataService = (IEdoDataService) obj;
            // Registers for type 2 changes, matched by the disconnect in onDestroy.
            dataService.listen(dataChangedListener, 2);
            recipe  = dataService.getRecipeById(taskType);
            // Without a recipe the page receives nothing from this method.
            if(recipe == null){
                EdoLog.w(TAG, "recipe is null");
                return;
            }

            EdoWebdoEngine.loadDeviceAndUser(3, webView);
            EdoWebdoEngine.loadRecentLocations(3, webView);

            // Preferences are keyed by taskType as text, so taskType 250 looks up "250"; a missing
            // one is replaced by a default built from the recipe's doId and true.
            UserPreference preference = UserManager.getInstance().getPreference("" + taskType);
            if(preference == null){
                EdoLog.w(TAG, "Empty preference, create one with default value");
                preference = new UserPreference(recipe.doId,true);
            }

            // Guarantees a non-null doSettings map before the preference is serialised.
            if(preference.doSettings == null){
                preference.doSettings = new HashMap<>();
            }

            if(forceEnable)
                this.enabled = true;
            else
                this.enabled = recipe.isActive();

            // The computed enabled flag is added to the definition map, so the page receives it
            // inside the dodef JSON.
            HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
            dodefJSON.put("enabled", enabled);

            // escapeEcmaScript escapes quotes and backslashes so each JSON string can sit inside
            // the single-quoted arguments of the JavaScript call built below.
            String dodefJSONStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodefJSON));
            String settingStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(preference));

            webView.sendJavascript(String.format("edo.loadDodef('%s',"+"'%s'"+")", dodefJSONStr, settingStr));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.common_task_detail_back_btn){
            sendBackEvent();
        }
    }

    @Override
    public void run() {
        exitActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Any focus change cancels the pending back-button fallback posted by sendBackEvent.
        AQUtility.removePost(this);
    }

    @Override
    public void onBackPressed()
    {
        sendBackEvent();
    }

    private void sendBackEvent() {
        // If nothing removes this post within 4000 ms, run() closes the screen; the host's 1103
        // and 1106 messages and onWindowFocusChanged remove it, and 1104 closes the screen
        // directly.
        AQUtility.postDelayed(this, 4000);
        webView.sendJavascript("edo.nativeEvent('edo-back-button-pressed');");
    }

    private void exitActivity()
    {
        webView.detachWebview(webContainer);

        // An existing SmartTaskActivity is brought forward with the activities above it cleared.
        if (backToSmartList) {
            Intent intent = new Intent(RecipeDetailActivity.this,
                    SmartTaskActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }


        finish();
    }

    /**
     * Re-derives enabled when the page asks to turn the recipe on. If discovery permissions are
     * already connected, enabled is true unless the access type is not 2 and the recipe is a
     * business feature. Otherwise a permission connection is started and its callback applies the
     * same rule, sending false if permissions are still not connected. Each path ends by sending
     * the definition with the result to edo.refreshDodefInfo.
     */
    private void refreshEnabledState() {

        // Read once here and captured by both permission callbacks as the value at the time of the
        // request.
        final int accessType = UserManager.getInstance().getAccessType();
        if(recipe.arePermissionsConnectedForDiscovery()) {
            HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
            this.enabled = true;

            if (accessType != 2){
                if( RecipeManager.isBusinessFeature(recipe.doId)){
                    this.enabled = false;
                }
            }

            dodefJSON.put("enabled", this.enabled);
            String dodefJSONStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodefJSON));

            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefJSONStr));
        }
        else{
            // A single discovery permission is connected by its name; any other count hands the
            // whole recipe to PermissionManager.
            ArrayList<String> perms = recipe.permissionsForDiscovery();
            if(perms.size() == 1) {
                PermissionManager.getInstance().connect(perms.get(0), this, new EdoPermissionCallback() {
                    @Override
                    public void callback(int opStatus, HashMap<String, Object> data) {
                        if(recipe.arePermissionsConnectedForDiscovery()){
                            HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
                            enabled = true;

                            if (accessType != 2){
                                if( RecipeManager.isBusinessFeature(recipe.doId)){
                                    enabled = false;
                                }
                            }

                            dodefJSON.put("enabled", enabled);
                            String dodefJSONStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodefJSON));

                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefJSONStr));
                        }
                        else {
                            HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
                            dodefJSON.put("enabled", false);

                            String dodefJSONStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodefJSON));

                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefJSONStr));
                        }
                    }
                });
            }
            else {
                PermissionManager.getInstance().connect(recipe, this, new EdoPermissionCallback() {
                    @Override
                    public void callback(int opStatus, HashMap<String, Object> data) {
                        if(recipe.arePermissionsConnectedForDiscovery()){
                            HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
                            enabled = true;
                            if (accessType != 2){
                                if( RecipeManager.isBusinessFeature(recipe.doId)){
                                    enabled = false;
                                }
                            }

                            dodefJSON.put("enabled", enabled);

                            String dodefJSONStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodefJSON));
                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefJSONStr));
                        }
                        else {
                            HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
                            enabled = false;
                            dodefJSON.put("enabled", enabled);
                            String dodefJSONStr = StringEscapeUtils.escapeEcmaScript(EdoUtilities.objToJsonString(dodefJSON));
                            webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefJSONStr));
                        }
                    }
                });
            }
        }
    }

    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {
        @Override
        public void callback(int type, int op, String doIdOrEmail, Map<String, Object> info) {
            // Events arriving after destroy are skipped.
            if(destroyed) return;

            // Only type 2 events are handled, and only after callback has loaded the recipe. The
            // rule matches refreshEnabledState without starting a connection: connected and either
            // access type 2 or not a business feature gives true, anything else gives false.
            if(type == 2 && recipe != null){
                HashMap<String, Object> dodefJSON = dataService.getDodefJSONStr(recipe.doId);
                if(recipe.arePermissionsConnectedForDiscovery()){
                    if (UserManager.getInstance().getAccessType() != 2){
                        if( RecipeManager.isBusinessFeature(recipe.doId)){
                            enabled = false;
                        }
                        else{
                            enabled = true;
                        }
                    }
                    else{
                        enabled = true;
                    }
                }
                else{
                    enabled = false;
                }

                dodefJSON.put("enabled", enabled);

                String dodefJSONStr = EdoUtilities.objToJsonString(dodefJSON);
                String dodefJSONStrSafe = StringEscapeUtils.escapeEcmaScript(dodefJSONStr);
                EdoLog.d(TAG, "MSG_CONN_CHANGED");
                // The log shows the unescaped JSON, while the escaped copy is what goes to the
                // page.
                EdoLog.d(TAG, "dodefJSONStr:" + dodefJSONStr);
                webView.sendJavascript(String.format("edo.refreshDodefInfo('%s')", dodefJSONStrSafe));
            }
        }
    };

    /**
     * Receives messages from the page and acts on them by reaching directly into the activity's
     * fields.
     */
    static class RecipeDetailWebHost extends EdoWebHost {
        int taskType;
        RecipeDetailActivity activity;
        public RecipeDetailWebHost(RecipeDetailActivity activity) {
            super(activity);
            this.taskType = activity.taskType;
            this.activity = activity;
        }

        @Override
        public Object exec(String name) {
            if ("TASK_TYPE".equals(name)) {
                // Reads the activity's field at call time, so the page sees the value taken from
                // the extras rather than the copy made in the constructor.
                return activity.taskType;
            }
            return super.exec(name);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Saves the page's settings: arg1 of 1 means enabled, obj carries the settings,
                // and a message with a null obj is ignored entirely.
                case 1301:
                    Object obj = msg.obj;
                    if (obj != null) {
                        boolean enable = msg.arg1 == 1 ? true : false;
                        activity.enabled = enable;
                        activity.dataService.saveUserSettings(activity.taskType, enable, obj);
                        // For taskType 250 the geofence is told that items changed after the save;
                        // its completion callback does nothing.
                        if(activity.taskType == 250) {
                            EdoGeoFence geoFence = new EdoGeoFence(new EdoOpHelperCallback() {
                                @Override
                                public void callback(int operationId, int opStatus, String result, HashMap<String, Object> context) {

                                }
                            });
                            geoFence.onDoitsChanged();
                        }
                    }
                    break;

                case 1303:
                    // obj must be a JSON string for the title; a parse or update failure is
                    // printed and the message is otherwise dropped.
                    String jsonstr = (String) msg.obj;
                    try {
                        JSONObject json = new JSONObject(jsonstr);
                        activity.titleView.updateTitle(activity,json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


                case 1302:
                    // Turning on (arg1 of 1) goes through refreshEnabledState, which may start a
                    // permission connection; turning off only clears the field and sends nothing
                    // to the page.
                    boolean enabled = msg.arg1 == 1 ? true : false;
                    if (enabled == true) {
                        activity.refreshEnabledState();
                    } else {
                        activity.enabled = false;
                    }
                    break;


                case 1103:
                    // Default host handling runs first, then the back-button fallback is
                    // cancelled.
                    super.handleMessage(msg);
                    AQUtility.removePost(activity);
                    break;

                case 1104:
                    // The page asked to close, so the screen exits without waiting for the
                    // fallback.
                    activity.exitActivity();
                    break;

                case 1106:
                    // mark event returned
                    AQUtility.removePost(activity);
                    break;

                default:
                    break;
            }
        }

    };

}
