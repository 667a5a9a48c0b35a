/*
 * Bridges a web page and the native app: each public method either posts an Android Message to the
 * host, opens native screens, dialogs or pickers, or does some work and reports back by running
 * JavaScript in the host's web view, mostly calls on the page's edo object. The only shared state
 * is the host given to the constructor, and methods read the current activity and web view from it
 * at call time. Asynchronous flows (activity results, permission requests, dialogs, AQuery
 * requests) capture those references in anonymous callbacks and answer the page through a callback
 * id or function name it passed in. Messages go out as a numeric what code with arg1, arg2 and obj
 * payloads, and the host decides what each code does. Work that needs an activity or web view
 * silently does nothing when the host has none at that moment.
 */
package com.sytevia.webengine40;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.SimpleFragmentDialogCallback;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IAsyncDataCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.AccountInfoActivity;
import com.sytevia.ui30.BusinessWebActivity;
import com.sytevia.ui30.ContactAddedActivity;
import com.sytevia.ui30.ContactFastListActivity;
import com.sytevia.ui30.ContactRequestActivity;
import com.sytevia.ui30.ContactRestoreActivity;
import com.sytevia.ui30.ContactsCatchupWebActivity;
import com.sytevia.ui30.DuplicateContactExcludedActivity;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.LinkedAccountsActivity;
import com.sytevia.ui30.PremiumWebActivity;
import com.sytevia.ui30.SalesforceAccountListActivity;
import com.sytevia.ui30.SalesforceCatchupWebActivity;
import com.sytevia.ui30.fragment.EdoContactAccountListFragment;
import com.sytevia.ui30.fragment.EdoDateTimePickerFragment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods check host.getHost() and host.getWebView() on entry and return quietly if either is
 * null, so calls made while no screen is attached are dropped rather than queued.
 */
@SuppressWarnings("UnusedDeclaration")
public class EdoJSInterface {

    /**
     * The one piece of state, set once by the constructor; every Message, activity launch and
     * JavaScript reply in this class goes through it.
     */
    EdoWebHost webHost;

    public EdoJSInterface(EdoWebHost host) {
        webHost = host;
    }

    /**
     * Shows the text as a toast straight away; it does not touch the host, so it works even when
     * no activity is attached.
     */
    public void JSToast(String message) {
        EdoDialogHelper.toast(message);
    }

    /**
     * Posts code 1106 with the page's text as obj; Message.obtain takes a pooled instance, so only
     * the fields set here carry meaning.
     */
    public void JSHeartBeat(String message) {
        Message msg = Message.obtain();
        msg.what = 1106;
        msg.obj = message;
        webHost.sendMessage(msg);
    }

    /**
     * Both coordinates start at 0.0 and stay there when the location manager has no fix, so "no
     * fix" and a fix of exactly (0, 0) are treated alike.
     */
    public void refreshLocation() {
        double lat = 0.0, lon = 0.0;
        EdoWebView webView = webHost.getWebView();
        if (webView != null) {
            Location loc = EdoLocationManager.getInstance().getLocation();
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }
            // Either coordinate being non-zero counts as valid; only the pair (0.0, 0.0) is
            // rejected and logged instead of being sent.
            if (lat != 0.0 || lon != 0.0) {
                // Locale.US forces a dot as the decimal separator whatever the device language,
                // and %f prints six decimals, so latitude 48.85837 goes out as '48.858370'.
                String js = String.format(java.util.Locale.US, "edo.updateCurrentLocation('%f','%f');", lat, lon);
                webView.sendJavascript(js);
            } else {
                EdoLog.d("Webdo", "Invalid location");
            }
        }
    }

    /**
     * Posts code 1301 carrying the parsed preferences; if the JSON cannot be parsed the exception
     * is printed and no message is posted at all.
     */
    public void JSSavePref(String overwrite, String json) {
        try {
            HashMap<String, Object> paramsMap = null;
            // A null argument or the literal text "null" skips parsing, and the message is still
            // sent with a null map.
            if (json != null && !"null".equals(json)) {
                paramsMap = EdoUtilities.jsonMapper().readValue(json,
                        new TypeReference<HashMap<String, Object>>() {
                        });
            }

            // arg1 is 1 only when overwrite equals "true" ignoring case, so "TRUE" gives 1 while
            // "yes", "1" or null give 0.
            Message msg = Message.obtain(null, 1301, "true".equalsIgnoreCase(overwrite) ? 1 : 0, 0, paramsMap);
            webHost.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a task through the data service and then tells the host the outcome by posting one or
     * two messages, depending on the service's return code.
     */
    public void JSExecuteTask(final String taskData, String json) {
        int idx = 0;
        String extra = null;
        // A missing or malformed json (a null argument makes the constructor throw too) is
        // swallowed, leaving taskType 0 and the task id null; a missing "taskId" key gives an
        // empty string instead.
        try {
            JSONObject jsonObject = new JSONObject(json);
            extra = jsonObject.optString("taskId");
            idx = jsonObject.optInt("taskType");
        } catch (Exception ignored) {
        }

        int ret = updateTaskForDo(taskData, extra);
        // Return code 1 takes the failure path: a single message, code 1002 with arg1 -9, and no
        // reporting event.
        if (ret == 1) {
            Message msg = Message.obtain();
            msg.what = 1002;
            msg.arg1 = -9;
            webHost.sendMessage(msg);
        } else {
            // Any other return code posts 1001 first and then 1201 with the task id, in that
            // order; arg2 is 1 only when the service returned 2.
            Message msg;
            msg = Message.obtain();
            msg.what = 1001;
            webHost.sendMessage(msg);

            msg = Message.obtain();
            msg.what = 1201;
            msg.obj = extra;
            if (ret == 2) {
                msg.arg2 = 1;
            } else {
                msg.arg2 = 0;
            }

            webHost.sendMessage(msg);

            // The event is logged with the parsed taskType, which is 0 whenever the json could not
            // be read.
            EdoReporting.logEventForTaskType("3_Dic", idx);
        }
    }

    /**
     * Posts code 1205 and nothing else; both arguments are ignored.
     */
    public void JSCancelTask(String taskData, String json) {
        Message msg = Message.obtain();
        msg.what = 1205;
        webHost.sendMessage(msg);
    }

    public void JSToggleItem(String status) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, so null, "1" or
        // "yes" all post arg1 0.
        boolean b = Boolean.parseBoolean(status);

        Message msg = Message.obtain();
        msg.what = 1302;
        msg.arg1 = b ? 1 : 0;
        webHost.sendMessage(msg);
    }

    /**
     * Forwards the raw JSON text unparsed as obj of code 1207; null or the literal "null" posts
     * nothing.
     */
    public void JSSaveTask(String json) {
        try {
            if (json != null && !"null".equals(json)) {
                Message msg = Message.obtain(null, 1207, json);
                webHost.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens the top-level JSON object into a string map and opens the share sheet; the web view
     * is required to be present but is not otherwise used.
     */
    public void JSShareTask(final String json) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            final HashMap<String, String> shareContent = new HashMap<>();
            try {
                JsonNode node = EdoUtilities.jsonMapper().readTree(json);
                HashMap<String, Object> map = EdoUtilities.jsonMapper().convertValue(node,
                        new TypeReference<HashMap<String, Object>>() {
                        });
                // String values are copied as they are and anything else is turned back into JSON
                // text, so {"title":"A","n":3} yields title→"A" and n→"3".
                for (String key : map.keySet()) {
                    Object value = map.get(key);
                    if (value instanceof String) {
                        shareContent.put(key, value.toString());
                    } else {
                        shareContent.put(key, EdoUtilities.objToJsonString(value));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A parse failure leaves the map empty, so malformed input reaches the toast rather
            // than an empty share sheet.
            if (shareContent.isEmpty()) {
                EdoDialogHelper.toast("No information to share.");
            } else {
                QuickActionsHelper.share(activity, shareContent, "Send message via");
            }
        }
    }

    /**
     * Fetches the task by id from the asynchronously obtained data service and shares its content;
     * taskType is not used here.
     */
    public void JSShareTask(final String taskId, final int taskType) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            EdoApplication.getDataService(new IEdoDataCallback() {
                @Override
                public void callback(int resultCode, Object result) {
                    // The data service arrives as the callback's result object and is cast before
                    // use; resultCode is not checked.
                    IEdoDataService client = (IEdoDataService) result;

                    final HashMap<String, String> shareContent;
                    shareContent = client.getTaskById(taskId).getShareContent(null);

                    QuickActionsHelper.share(activity, shareContent, "Send message via");
                }
            });
        }
    }

    /**
     * Content must be a JSON object whose values convert to strings; otherwise the exception is
     * printed and no share sheet is shown.
     */
    public void JSShareTask(final String title, final String toList, final String content) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            try {
                JsonNode node = EdoUtilities.jsonMapper().readTree(content);
                HashMap<String, String> map = EdoUtilities.jsonMapper().convertValue(node,
                        new TypeReference<HashMap<String, String>>() {
                        });
                QuickActionsHelper.share(activity, map, title, toList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the JSON object into a string map and passes it to the location manager; bad input is
     * printed and nothing is saved.
     */
    public void JSSaveRecentLocation(String json) {
        try {
            JsonNode node = EdoUtilities.jsonMapper().readTree(json);
            HashMap<String, String> map = EdoUtilities.jsonMapper().convertValue(node,
                    new TypeReference<HashMap<String, String>>() {
                    });
            EdoLocationManager.getInstance().saveRecentLocation(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the contact list for a result and later calls edo.didPickContact or
     * edo.cancelPickContact with the same pickerId so the page can match the answer to its
     * request.
     */
    public void JSPickContact(final String pickerId, final String mode) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            // A mode that is not a decimal integer, null included, is printed and falls back to 0.
            int mod = 0;
            try {
                mod = Integer.parseInt(mode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(activity, ContactFastListActivity.class);
            intent.putExtra("mode", mod);
            webHost.startActivityForResult(intent, new IAsyncDataCallback() {
                @Override
                public void callback(int requestCode, Object result) {
                    // The first callback argument is treated as the activity result code and
                    // compared with Activity.RESULT_OK below.
                    handleResult(requestCode, (Intent) result);
                }

                public void handleResult(int resultCode, final Intent intent) {
                    String js = null;
                    if (resultCode == Activity.RESULT_OK) {
                        // The branch follows the mode returned by the picker, not the one
                        // requested; a missing extra counts as 0.
                        int mode = intent.getIntExtra("mode", 0);
                        if (mode == 0) {
                            // Contact fields go through escapeEcmaScript so quotes and backslashes
                            // cannot end the JavaScript string literals early; pickerId is
                            // inserted as received.
                            js = String.format("edo.didPickContact('%s', '%s','%s');",
                                    pickerId,
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("phone")),
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("name")));
                        } else if (mode == 1) {
                            js = String.format("edo.didPickContact('%s', '%s','%s');",
                                    pickerId,
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("email")),
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("name")));
                        } else {
                            js = String.format("edo.didPickContact('%s', '%s, %s','%s');",
                                    pickerId,
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("phone")),
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("email")),
                                    StringEscapeUtils.escapeEcmaScript(intent.getStringExtra("name")));
                        }
                        webView.sendJavascript(js);
                    } else {
                        js = String.format("edo.cancelPickContact('%s');", pickerId);
                        webView.sendJavascript(js);
                    }
                }
            });
        }
    }

    /**
     * Opens the Salesforce account list for a result and answers through edo.selectedSFAccount or
     * edo.cancelSelectSFAccount keyed by elementId, which is also passed to the list as its
     * jsCallback extra.
     */
    public void JSSelectSFAccount(final String elementId, final String acctName, final String acctId) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            Intent intent = new Intent(activity, SalesforceAccountListActivity.class);
            intent.putExtra("jsCallback", elementId);

            webHost.startActivityForResult(intent, new IAsyncDataCallback() {
                @Override
                public void callback(int requestCode, Object result) {
                    handleResult(requestCode, (Intent) result);
                }

                public void handleResult(int resultCode, final Intent intent) {
                    String js = null;
                    if (resultCode == Activity.RESULT_OK) {
                        String id = intent.getStringExtra("id");
                        String name = intent.getStringExtra("name");
                        // Single quotes in the account name are backslash-escaped so "O'Hara"
                        // stays inside its quoted argument; the id is inserted as returned.
                        js = String.format("edo.selectedSFAccount('%s', '%s','%s');", elementId, name.replace("'", "\\'"), id);
                        webView.sendJavascript(js);
                    } else {
                        js = String.format("edo.cancelSelectSFAccount('%s');", elementId);
                        webView.sendJavascript(js);
                    }
                }
            });
        }
    }

    /**
     * Shows an action sheet whose buttons come from a comma-separated list, so "Edit,Delete"
     * yields two buttons with indexes 0 and 1, and reports the choice with edo.selectMenu or
     * edo.cancelMenu.
     */
    public void JSShowMenu(final String menuId, String title, String items) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            try {
                final String[] buttonList = items.split(",");
                EdoDialogHelper.actionSheet(
                        activity,
                        title,
                        buttonList,
                        -1, //do not select default
                        new SimpleFragmentDialogCallback() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selection) {
                                String js = null;
                                // A non-negative selection is a tapped button; its index is
                                // formatted as a quoted string, for example '1'.
                                if (selection > -1) {
                                    // Empty labels, possible from input like "A,,B", are sent
                                    // without escaping; other labels have single quotes
                                    // backslash-escaped.
                                    if (TextUtils.isEmpty(buttonList[selection])) {
                                        js = String.format("edo.selectMenu('%s','%d', '%s');",
                                                menuId,
                                                selection,
                                                buttonList[selection]);
                                    } else {
                                        js = String.format("edo.selectMenu('%s','%d', '%s');",
                                                menuId,
                                                selection,
                                                buttonList[selection].replace("'", "\\'"));
                                    }
                                    webView.sendJavascript(js);
                                } else {
                                    js = String.format("edo.cancelMenu('%s');", menuId);
                                    webView.sendJavascript(js);
                                }
                            }

                            @Override
                            public void cancel() {
                                String js = String.format("edo.cancelMenu('%s');", menuId);
                                webView.sendJavascript(js);
                            }
                        }
                );
            } catch (Exception e) {
                String js = String.format("edo.cancelMenu('%s');", menuId);
                webView.sendJavascript(js);
                e.printStackTrace();
            }
        }
    }

    /**
     * The action id must be a decimal integer string; Integer.parseInt throws for anything else,
     * and nothing here catches it.
     */
    public void JSCheckPermissionForAction(String actionId, String callback) {
        requestPermissionsCallback(Integer.parseInt(actionId), callback);
    }

    /**
     * Looks up the permissions needed for one action and either requests them or, when none are
     * needed, answers edo.actionPermissionCallback with true at once.
     */
    public void requestPermissionsCallback(int action, String callback) {
        FragmentActivity activity = webHost.getHost();
        EdoWebView webView = webHost.getWebView();
        if (activity == null || webView == null) {
            return;
        }

        List<String> actions = new ArrayList<>();
        actions.add(String.valueOf(action));
        ArrayList<String> permissions = Recipe.permissionsForActions(actions);
        // A null or empty permission list counts as already allowed.
        if (permissions != null && permissions.size() > 0) {
            requestPermissions(permissions, callback, actions);
        } else {
            String js = "edo.actionPermissionCallback('" + callback + "',true);";
            webHost.getWebView().sendJavascript(js);
        }
    }

    /**
     * Requests the given permissions and answers edo.actionPermissionCallback with the outcome; an
     * empty list sends no answer.
     */
    public void requestPermissions(ArrayList<String> permissions, final String callback, final List<String> actionIds) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            // A single permission is judged by the error code alone: 0 means allowed.
            if (permissions.size() == 1) {
                PermissionManager pm = PermissionManager.getInstance();
                EdoPermissionCallback permissionCallback = new EdoPermissionCallback() {
                    @Override
                    public void callback(int errorCode, HashMap<String, Object> extra) {
                        boolean allow = (errorCode == 0);
                        // With a null callback neither the JavaScript reply nor the failure toast
                        // is shown.
                        if (callback != null) {
                            String js = "edo.actionPermissionCallback('" + callback + "'," + allow + ");";
                            webHost.sendJavascript(js);
                            if (!allow) {
                                // The toast uses the "errorMessage" entry of extra when present,
                                // otherwise a fixed text.
                                EdoDialogHelper.toast(extra != null && extra.containsKey("errorMessage") ? ("" + extra.get("errorMessage")) : "Failed to get authorization.");
                            }
                        }
                    }
                };
                pm.connect(permissions.get(0), activity, permissionCallback);
            } else if (permissions.size() > 1) {
                PermissionManager pm = PermissionManager.getInstance();
                EdoPermissionCallback permissionCallback = new EdoPermissionCallback() {
                    @Override
                    public void callback(int errorCode, HashMap<String, Object> extra) {
                        boolean allow = Recipe.hasPermissionsForActions(actionIds);
                        if (callback != null) {
                            String js = "edo.actionPermissionCallback('" + callback + "'," + allow + ");";
                            webHost.sendJavascript(js);
                        }
                    }
                };
                pm.connect(permissions, activity, permissionCallback);
            }
        }
    }

    public void getContactEmailForpickerId(String name, String pickerId) {
    }

    public void showAmountPicker(String selected) {
    }

    public void showGiftcardPicker(String selected) {
    }

    public void completeTaskAfterGCPurchase(String setting) {
    }

    public void showCreditcardEditor() {
    }

    /**
     * Replies by calling the function named by callback with the screen size in
     * density-independent units, for example cb(411,731);.
     */
    public void getScreenSize(String callback) {
        FragmentActivity activity = webHost.getHost();
        EdoWebView webView = webHost.getWebView();
        if (activity == null || webView == null) {
            return;
        }

        // A non-positive width or density returns without replying, which also keeps the division
        // below away from zero.
        if (EdoUtilities.getScreenWidth(activity) <= 0 || EdoUtilities.getScreenDip(activity) <= 0) {
            return;
        }

        // Pixels are divided by the density and truncated, so 1080 pixels at 2.625 gives 411.4 and
        // then 411.
        int width = (int) (EdoUtilities.getScreenWidth(activity) / EdoUtilities.getScreenDip(activity));
        int height = (int) (EdoUtilities.getScreenHeight(activity) / EdoUtilities.getScreenDip(activity));
        webView.sendJavascript(String.format("%s(%s,%s);", callback, width, height));
    }

    /**
     * Starts the premium page for the feature with no result callback; a non-numeric featureId
     * throws from parseInt here.
     */
    public void JSShowPremiumFeature(String featureId) {
        FragmentActivity activity = webHost.getHost();
        if (activity != null) {
            Intent intent;
            intent = new Intent(activity, PremiumWebActivity.class);
            intent.putExtra("featureId", PremiumWebActivity.fixFeatureId(Integer.parseInt(featureId)));
            activity.startActivity(intent);
        }
    }

    /**
     * Starts the premium or business page for a result and reloads user info when it reports
     * success; any exception, such as a bad featureId, is printed.
     */
    public void JSStartPremiumFlow(String callback, String featureId) {
        try {
            FragmentActivity activity = webHost.getHost();
            if (activity != null) {
                int id = Integer.parseInt(featureId);
                Intent intent;
                // Ids of 100 and up open the business page and lower ones the premium page, so 120
                // opens BusinessWebActivity and 5 opens PremiumWebActivity; both receive the
                // fixFeatureId value.
                if (id >= 100) {
                    intent = new Intent(activity, BusinessWebActivity.class);
                } else {
                    intent = new Intent(activity, PremiumWebActivity.class);
                }
                intent.putExtra("featureId", PremiumWebActivity.fixFeatureId(id));
                intent.putExtra("is_activity_result", true);
                webHost.startActivityForResult(intent, new IAsyncDataCallback() {
                    @Override
                    public void callback(int requestCode, Object result) {
                        handleResult(requestCode, (Intent) result);
                    }

                    public void handleResult(int resultCode, final Intent intent) {
                        // Only RESULT_OK triggers EdoWebdoEngine.loadUserInfo; other results leave
                        // the page uninformed.
                        if (resultCode == Activity.RESULT_OK) {
                            EdoWebdoEngine.loadUserInfo(0, null);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connects the given account type and answers edo.actionPermissionCallback when a callback is
     * given; the failure toast is shown even when callback is null.
     */
    public void JSRequestPermissions(String accountType, final String callback) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            PermissionManager pm = PermissionManager.getInstance();
            EdoPermissionCallback permissionCallback = new EdoPermissionCallback() {
                @Override
                public void callback(int errorCode, HashMap<String, Object> extra) {
                    boolean allow = (errorCode == 0);
                    if (callback != null) {
                        String js = "edo.actionPermissionCallback('" + callback + "'," + allow + ");";
                        webView.sendJavascript(js);
                    }

                    if (!allow) {
                        EdoDialogHelper.toast("Failed to get permission!");
                    }
                }
            };
            pm.connect(accountType, activity, permissionCallback);
        }
    }

    /**
     * Posts code 1002 with arg1 -3 and the warning text as obj, but only while both an activity
     * and a web view exist.
     */
    public void JSWarning(String message) {
        FragmentActivity activity = webHost.getHost();
        EdoWebView webView = webHost.getWebView();
        if (activity != null && webView != null) {
            Message msg = Message.obtain();
            msg.what = 1002;
            msg.arg1 = -3;
            msg.obj = message;
            webHost.sendMessage(msg);
        }
    }

    /**
     * Shows a two-button confirm dialog and answers edo.callback with true only for the positive
     * button.
     */
    public void JSConfirm(final String title, final String message, final String callback,
                          String positiveString, String negativeString) {
        FragmentActivity activity = webHost.getHost();
        if (activity != null) {
            EdoDialogHelper.confirm(activity, title, message, positiveString, negativeString, new SimpleFragmentDialogCallback() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Any button other than BUTTON_POSITIVE, the negative one included, sends
                    // false.
                    boolean res = (i == Dialog.BUTTON_POSITIVE);
                    String js = "edo.callback('" + callback + "'," + res + ");";
                    webHost.sendJavascript(js);
                }

                @Override
                public void cancel() {
                    String js = "edo.callback('" + callback + "',false);";
                    webHost.sendJavascript(js);
                }
            });
        }
    }

    /**
     * Opens a native screen chosen by the "page" field of a JSON object and copies the other
     * fields into the intent's extras; a missing activity, empty text or invalid JSON returns
     * without doing anything.
     */
    public void JSOpenNativePage(String json) {
        FragmentActivity activity = webHost.getHost();
        if (activity == null || TextUtils.isEmpty(json)) {
            return;
        }

        JSONObject params = null;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String page = params.optString("page");
        // For a connection page whose account_type contains '|' and is not yet granted, the
        // permission request runs instead and the page is not opened; the caller has to ask again
        // afterwards.
        if ("JSViewConnection".equalsIgnoreCase(page)) {
            String accountType = params.optString("account_type");
            if (accountType != null && accountType.indexOf("|") != -1) {
                if (!PermissionManager.isPermissionGranted(accountType)) {
                    JSRequestPermissions(accountType, null);
                    return;
                }
            }
        }

        Class<?> cls;
        // Page names match case-insensitively; a connection page with neither an account_type nor
        // an account_id opens the linked account list, otherwise the single account screen.
        if ("JSViewConnection".equalsIgnoreCase(page)) {
            cls = TextUtils.isEmpty(params.optString("account_type")) && !params.has("account_id") ? LinkedAccountsActivity.class : AccountInfoActivity.class;
        } else if ("JSViewMergedContacts".equalsIgnoreCase(page)) {
            cls = ContactRestoreActivity.class;
        } else if ("JSViewExcludedContacts".equalsIgnoreCase(page)) {
            cls = DuplicateContactExcludedActivity.class;
        } else if ("JSShowCatchUpScreen".equalsIgnoreCase(page)) {
            // A missing featureId reads as 0, so only exactly 1 opens the Salesforce catch-up and
            // every other value opens the contacts one.
            int featureId = params.optInt("featureId");
            if (featureId == 1) {
                cls = SalesforceCatchupWebActivity.class;
            } else {
                cls = ContactsCatchupWebActivity.class;
            }
        } else if ("JSViewAddedContacts".equalsIgnoreCase(page)) {
            cls = ContactAddedActivity.class;
        } else if ("JSRequestContactsList".equalsIgnoreCase(page)) {
            cls = ContactRequestActivity.class;
        } else if ("JSOpenWeb".equalsIgnoreCase(page)) {
            cls = EdoWebActivity.class;
        } else {
            // An unknown page name is logged and nothing opens, and no callback is sent even if
            // one was given.
            EdoLog.e("EdoJSInterface", "Can't open page:" + page);
            return;
        }

        // optString gives an empty string when "callback" is absent, which selects the
        // fire-and-forget branch below.
        final String callback = params.optString("callback");
        Intent intent = new Intent(activity, cls);
        EdoRoutingHelper.putExtra(intent, params);
        if (TextUtils.isEmpty(callback)) {
            // Without a callback the screen starts with FLAG_ACTIVITY_CLEAR_TOP, so an instance
            // already in the task is brought forward and the screens above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } else {
            IAsyncDataCallback taskCallback = new IAsyncDataCallback() {
                @Override
                public void callback(int requestCode, Object result) {
                    handleResult(requestCode, (Intent) result);
                }

                public void handleResult(int resultCode, final Intent intent) {
                    String js = null;
                    // The answer is true only for RESULT_OK; the third format slot is filled from
                    // an empty string.
                    boolean res = (resultCode == Activity.RESULT_OK);
                    js = String.format("edo.callback('%s',%s,%s);", callback, res, "");
                    webHost.sendJavascript(js);
                }
            };
            webHost.startActivityForResult(intent, taskCallback);
        }
    }

    /**
     * Shows a single-column picker as an action sheet and calls the function named by callback
     * with (true, index) or (false).
     */
    public void JSShowWheelPicker(final String callback, String pickerList, String initSelect) {
        FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();

        if (activity == null || webView == null) {
            return;
        }

        try {
            // pickerList is a JSON array whose first element is itself the array of labels, so
            // [["S","M","L"]] yields three entries; an empty outer array stays as is and gives no
            // entries.
            JSONArray array = new JSONArray(pickerList);
            if (array != null && array.length() > 0) {
                array = (JSONArray) array.get(0);
            }

            String[] strArray = new String[array.length()];
            for (int i = 0; i < array.length(); ++i) {
                strArray[i] = array.optString(i);
            }

            int selected = -1;
            // Only the first number of a comma-separated initSelect is used, so "2,0" preselects
            // index 2; empty means no preselection (-1).
            if (!TextUtils.isEmpty(initSelect)) {
                String[] arr = initSelect.split(",");
                if (0 < arr.length) {
                    selected = Integer.parseInt(arr[0]);
                }
            }

            EdoDialogHelper.actionSheet(
                    activity,
                    activity.getString(R.string.app_name),
                    strArray,
                    selected,
                    new SimpleFragmentDialogCallback() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int selection) {

                            boolean res = (selection > -1);
                            if (res == true) {
                                // The script is a bare call such as pick(true, 1), built from the
                                // given function name.
                                webView.sendJavascript(callback + "(" + res + ", " + selection + ")");
                            } else {
                                webView.sendJavascript(callback + "(" + res + ")");
                            }
                        }

                        @Override
                        public void cancel() {
                            webView.sendJavascript(callback + "(false)");
                        }
                    }
            );
        }catch (Exception e) {
            webView.sendJavascript(callback + "(false)");
            e.printStackTrace();
        }

    }

    /**
     * Shows the contact account chooser and calls edo.selectedAccount; a successful pick is also
     * stored as the default offered next time.
     */
    public void JSShowAccounts(final String jsCallBack, String defaultAccountName, String defaultAccountType) {
        final FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity == null || webView == null) {
            return;
        }

        EdoContactAccountListFragment fragment = new EdoContactAccountListFragment();
        fragment.setCallback(new IEdoDataCallback() {
            @Override
            public void callback(int i, Object result) {
                String jsString = null;
                String accountName, accountType;
                // Result code 0 means an account was chosen; anything else sends
                // edo.selectedAccount with only the callback id.
                if (i == 0) {

                    // A result that is not an Account stands for local storage, so both name and
                    // type become the localized "local" string.
                    if (result instanceof Account) {
                        Account account = (Account) result;
                        accountName = account.name;
                        accountType = account.type;
                    }else {
                        accountName =  accountType = activity.getString(R.string.local);
                    }

                    jsString = String.format(
                            "edo.selectedAccount('%s','%s','%s');",
                            jsCallBack, StringEscapeUtils.escapeEcmaScript(accountName),
                            StringEscapeUtils.escapeEcmaScript(accountType));
                    // The saved name and type feed the fallbacks below on later calls.
                    EdoUtilities.setPref("defaultAccountName", accountName);
                    EdoUtilities.setPref("defaultAccountType", accountType);
                }else {
                    jsString = String.format(
                            "edo.selectedAccount('%s');",
                            jsCallBack);
                }

                webView.sendJavascript(jsString);
            }
        });

        Bundle bundle = new Bundle();

        // An explicit default from the page wins; otherwise the saved preference is used, and each
        // key is decided separately, so a page-supplied name can be paired with a saved type.
        if (!TextUtils.isEmpty(defaultAccountName)) {
            bundle.putString("accountName", defaultAccountName);
        }else {
            String accountName = EdoUtilities.getPref("defaultAccountName");
            if (!TextUtils.isEmpty(accountName)) {
                bundle.putString("accountName", accountName);
            }
        }

        if (!TextUtils.isEmpty(defaultAccountType)) {
            bundle.putString("accountType", defaultAccountType);
        }else {
            String accountType = EdoUtilities.getPref("defaultAccountType");
            if (!TextUtils.isEmpty(accountType)) {
                bundle.putString("accountType", accountType);
            }
        }

        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "show_accounts");
    }

    /**
     * Shows the date-time picker configured by nativeParams and answers edo.callback with whole
     * epoch seconds, or null when nothing was picked.
     */
    public void JSDateTimePicker(final String callback, String nativeParams) {
        FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity == null || webView == null) {
            return;
        }

        final EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback cb;
        cb = new EdoDateTimePickerFragment.OnDateTimePickerSelectedCallback() {
            @Override
            public void callback(int result, Date date) {
                String js;
                if (result == 0) {
                    long time = date.getTime();
                    // Milliseconds are integer-divided by 1000, dropping the fraction, so 90500 ms
                    // is sent as 90.
                    js = String.format("edo.callback('%s',%d);", callback, (time / 1000));
                } else {
                    js = String.format("edo.callback('%s',null);", callback);
                }
                webView.sendJavascript(js);
            }
        };

        EdoDateTimePickerFragment picker = EdoDateTimePickerFragment.getInstance(activity, nativeParams, cb);
        picker.show(activity.getSupportFragmentManager(), "date_time_picker");
    }

    /**
     * Posts code 1303 with arg1 1; the hide variant below posts the same code with arg1 0.
     */
    public void JSShowNavigationButtons() {
        Message msg = Message.obtain();
        msg.what = 1303;
        msg.arg1 = 1;
        webHost.sendMessage(msg);
    }

    public void JSHideNavigationButtons() {
        Message msg  =Message.obtain();
        msg.what = 1303;
        msg.arg1 = 0;
        webHost.sendMessage(msg);
    }

    /**
     * Posts code 1303 as well, with the title as obj and arg1 left at 0.
     */
    public void JSUpdateTitle(String title) {
        //update the navigation bar title
        Message msg = Message.obtain();
        msg.what = 1303;
        msg.obj = title;
        webHost.sendMessage(msg);
    }

    /**
     * Posts code 1208 with the task id as obj and the type as arg1; premiumId is not placed in the
     * message.
     */
    public void JSDisplayTask(String taskId, int taskType, String premiumId) {
        //display a already loaded task
        Message msg  =Message.obtain();
        msg.what = 1208;
        msg.obj = taskId;
        msg.arg1 = taskType;
        webHost.sendMessage(msg);
    }

    /**
     * Synchronous pass-through to the data service; JSExecuteTask treats a return of 1 as failure
     * and 2 as a flagged success.
     */
    public int updateTaskForDo(String taskData, String taskId) {
        IEdoDataService client = EdoApplication.getDataService();
        return client.updateTaskForDo(taskData, taskId);
    }
    /**
     * The three back handlers share code 1104 and differ only in arg1: 3 here, 2 for tasks and 1
     * for cards.
     */
    public void JSPrefBack() {
        webHost.sendMessage(Message.obtain(null, 1104, 3, 0));
    }

    public void JSTaskBack() {
        webHost.sendMessage(Message.obtain(null, 1104, 2, 0));
    }

    public void JSCardBack() {
        webHost.sendMessage(Message.obtain(null, 1104, 1, 0));
    }

    /**
     * Wraps the function id and the raw params text, kept as a string rather than parsed, into a
     * JSONObject posted as code 1202.
     */
    public void JSInscreenDo(String doId, String json) {
        Message msg = Message.obtain();
        msg.what = 1202;

        JSONObject o = new JSONObject();
        try {
            o.put("func", doId);
            o.put("params", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.obj = o;
        webHost.sendMessage(msg);
    }

    /**
     * Same as the two-argument form plus a "task" field, posted under code 1209 instead of 1202.
     */
    public void JSInscreenDo(String doId, String extra, String json) {
        Message msg = Message.obtain();
        msg.what = 1209;

        JSONObject o = new JSONObject();
        try {
            o.put("func", doId);
            o.put("task", extra);
            o.put("params", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        msg.obj = o;
        webHost.sendMessage(msg);
    }

    /**
     * Same request without a tag, so the response object has no "tag" key.
     */
    public void JSAjax(final String url, final String json, final String callback) {
        JSAjax(url, json, callback, null);
    }

    /**
     * Sends an HTTP request described by an optional JSON object and answers edo.callback with one
     * JSON string describing the outcome.
     */
    public void JSAjax(final String url, final String json, final String callback, final String tag) {
        final FragmentActivity host = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (host == null || webView == null) {
            return;
        }

        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String result, AjaxStatus status) {
                handleResponse(url, result, status);
            }

            public void handleResponse(String url, String result, AjaxStatus status) {
                JSONObject response = new JSONObject();
                try {
                    response.put("url", url);
                    int code = status.getCode();
                    response.put("status", code);
                    // A 2xx code reports the status message; -101 gets the app's localized network
                    // error text; any other code reports the error body, falling back to the
                    // status message when that is empty.
                    if (code > 199 && code < 300) {
                        response.put("message", status.getMessage());
                    } else if(code == -101){
                        response.put("message", host.getString(R.string.network_error));
                    }else {
                        String errMessage = status.getError();
                        response.put("message", TextUtils.isEmpty(errMessage) ? status.getMessage() : errMessage);
                    }

                    if (tag != null) {
                        response.put("tag", tag);
                    }

                    // A null result is sent as an empty string with no "headers" key; otherwise
                    // the response headers are copied into an object, where a repeated header name
                    // keeps only its last value.
                    if (result == null) {
                        response.put("result", "");
                    } else {
                        response.put("result", result);

                        List<Header> headers = status.getHeaders();
                        JSONObject headersJson = new JSONObject();
                        response.put("headers", headersJson);
                        for (Header h :
                                headers) {
                            headersJson.put(h.getName(), h.getValue());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The whole response object is ECMAScript-escaped before being placed inside the
                // quoted second argument, so quotes inside the body cannot break the script.
                String js = String.format("edo.callback('%s','%s');",
                        callback,
                        StringEscapeUtils.escapeEcmaScript(response.toString()));

                webView.sendJavascript(js);
            }
        };


        // Empty json leaves the callback's default method, no parameters and no extra headers; a
        // parse error part-way is printed and the request still goes out with what was applied up
        // to that point.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject o = new JSONObject(json);
                String method = o.optString("method");
                JSONObject headers = o.optJSONObject("headers");

                // Method names match case-insensitively; an empty name or "get" leaves the
                // default, and an unknown name is logged and also keeps the default.
                if (TextUtils.isEmpty(method) || "get".equalsIgnoreCase(method)) {
                    //default method is get

                } else if ("post".equalsIgnoreCase(method)) {
                    cb.method(1);
                } else if ("put".equalsIgnoreCase(method)) {
                    cb.method(3);
                } else if ("delete".equalsIgnoreCase(method)) {
                    cb.method(2);
                } else if ("patch".equalsIgnoreCase(method)) {
                    cb.method(1);
                } else {
                    EdoLog.e("EdoJSInterface", "Not supported method:" + method);
                }

                if (o.has("params")) {
                    String format = o.optString("format");
                    HashMap<String, Object> params = new HashMap<>();
                    // With format "urlencoded" each key of the params object becomes a form field;
                    // any other format sends the params value as text in a UTF-8 StringEntity
                    // under the %entity key, which AQuery uses as the whole request body.
                    if ("urlencoded".equals(format)) {
                        JSONObject pp = o.optJSONObject("params");
                        Iterator<String> iterator = pp.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            params.put(key, pp.get(key));
                        }
                    } else {
                        // optString returns a nested object or array as its JSON text, so
                        // {"params":{"a":1}} sends the body {"a":1}.
                        String content = o.optString("params");
                        params.put("%entity", new StringEntity(content, "UTF-8"));
                    }
                    cb.params(params);
                }

                if (headers != null) {
                    Iterator<String> iterator = headers.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Header values are read with optString, so numbers and booleans are sent
                        // in their text form.
                        cb.header(key, headers.optString(key));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The response is read as a String and the request runs asynchronously on the application
        // context, so the reply arrives later through the callback above.
        cb.url(url).type(String.class);
        cb.async(AQUtility.getContext());
    }

    /**
     * Resolves an image URL to a local file path and answers edo.callback(callback, path, url).
     */
    public void JSImage(final String url, final String callback) {
        FragmentActivity activity = webHost.getHost();
        final EdoWebView webView = webHost.getWebView();
        if (activity == null || webView == null) {
            return;
        }

        //for android_asset, return directly
        if (url.startsWith("file:///android_asset/")) {
            String js = String.format("edo.callback('%s','%s','%s');", callback, url, url);
            webView.sendJavascript(js);
            return;
        }

        AjaxCallback<File> cb = new AjaxCallback<File>() {
            @Override
            public void callback(String url, File file, AjaxStatus status) {
                handleFile(url, file, status);
            }


            public void handleFile(String url, File file, AjaxStatus status) {
                String path = "";
                // On success the path is the cache file AQuery keys by this URL; a failed download
                // leaves the path empty while the url is still echoed back.
                if (file != null) {
                    File imageFile = AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), url);
                    path = imageFile.getAbsolutePath();
                }

                String js = String.format("edo.callback('%s','%s','%s');",
                        callback,
                        path,
                        url);
                webView.sendJavascript(js);
            }
        };

        // fileCache(true) lets a repeated request for the same URL be answered from the cached
        // file.
        cb.url(url).type(File.class).fileCache(true);
        cb.async(AQUtility.getContext());
    }

    /**
     * Reports the page's error text as a "JS Runtime Error"; null or empty text is reported with a
     * fixed placeholder instead.
     */
    public void JSSendAlarm(String json) {
        EdoReporting.logError("JS Runtime Error", TextUtils.isEmpty(json) == false ? json : "Unknow");
    }
}
