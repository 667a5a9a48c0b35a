/*
 * Fills a contact list from two server queries for completed tasks from the last 30 days. onCreate
 * shows a loading dialog and starts both requests. Each response increments the shared
 * completedCount, attaching the adapter on the first response and dismissing the dialog on the
 * second, whichever order they arrive in. Both responses append rows to the same adapter and reset
 * the tip text according to whether it holds any rows.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.dialog.EdoDialogHelper;
import com.sytevia.customcontrols.dialog.EdoLoadingDialogFragment;
import com.sytevia.gear.R;
import com.sytevia.ui30.adapter.ContactAddAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAddedActivity extends BaseActivity {
    ListView contactList;
    ContactAddAdapter contactAdapter;
    EdoLoadingDialogFragment loadingDialog;
    /**
     * Counts finished requests across both callbacks; it must reach 2 for the loading dialog to
     * close, and it is incremented even when a response body is null.
     */
    int completedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_ContactAdded");
        setContentView(R.layout.activity_contact_added);
        contactList = (ListView) findViewById(R.id.activity_contact_added_list);
        loadingDialog = EdoDialogHelper.loading();
        loadingDialog.show(getSupportFragmentManager(), "loading");
        // The adapter is created before either request starts so that whichever callback runs
        // first can add to it.
        contactAdapter = new ContactAddAdapter(this);
        loadContactAddSuggestions();
        loadAddedContacts();
    }

    private void loadContactAddSuggestions() {
        EdoAjaxCallback ajaxCallback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                onSuggestionsLoaded(url, (String) object, status);
            }

            public void onSuggestionsLoaded(String url, String object, AjaxStatus status) {
                completedCount++;
                // The first response, in either order, attaches the adapter and the second closes
                // the dialog.
                if (completedCount == 2) {
                    loadingDialog.dismiss();
                } else if (completedCount == 1) {
                    contactList.setAdapter(contactAdapter);
                }
                // A null body still counts toward completedCount but adds no rows.
                if (object != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(object);
                        // The whole genericList array is handed to the adapter without per-item
                        // filtering, unlike the added-contacts request.
                        JSONArray jsonArray = jsonObject.optJSONArray("genericList");
                        contactAdapter.addData(jsonArray);
                        contactAdapter.notifyDataSetChanged();
                        TextView textView = (TextView) findViewById(R.id.activity_contact_added_tip_txt);
                        // Tip text is recomputed after each response, so the text set last
                        // reflects rows from both requests.
                        if (contactAdapter.getCount() > 0) {
                            textView.setText(R.string.contact_added_tip);
                        } else {
                            textView.setText(R.string.contact_added_tip_empty);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", UserManager.getInstance().getEdoAccessToken());
        // Task type 10 selects this request's tasks; the other request asks for 5455 against the
        // same endpoint.
        params.put("taskType", String.valueOf(10));
        // staleTime is in seconds: now minus 2,592,000 s, which is 30 days.
        long startTime = System.currentTimeMillis() / 1000 - 3600 * 24 * 30;
        params.put("staleTime", String.valueOf(startTime));
        ajaxCallback.url(EdoUtilities.buildUrl(EdoEnvironment.getServerUrl(), "/persistence/getCompletedTasks", EdoUtilities.getDeviceId(), params));
        ajaxCallback.type(String.class).async(AQUtility.getContext());
    }

    private void loadAddedContacts() {
        EdoAjaxCallback ajaxCallback = new EdoAjaxCallback() {
            @Override
            public void callback(String url, Object object, AjaxStatus status) {
                onContactsLoaded(url, (String) object, status);
            }

            public void onContactsLoaded(String url, String object, AjaxStatus status) {
                completedCount++;
                if (completedCount == 2) {
                    loadingDialog.dismiss();
                } else if (completedCount == 1) {
                    contactList.setAdapter(contactAdapter);
                }
                if (object != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(object);

                        JSONArray jsonArray = jsonObject.optJSONArray("genericList");

                        // Each task's payload holds a contacts array; only contacts flagged
                        // "added" become rows, and the rest are logged and skipped.
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.optJSONObject(i);
                                long lastUpdateDate = json.optLong("lastUpdateDate");
                                JSONObject jsonPayload = json.optJSONObject("payload");
                                JSONArray array = jsonPayload.optJSONArray("contacts");
                                if (array != null) {
                                    int length = array.length();
                                    for (int j = 0; j < length; j++) {
                                        JSONObject contactJson = array.optJSONObject(j);
                                        String first = contactJson.optString("firstName");
                                        String last = contactJson.optString("lastName");
                                        // optString returns an empty string for a missing key, so
                                        // trimming leaves just the first name when the last name
                                        // is absent.
                                        String name = (first + " " + last).trim();
                                        if (contactJson.optBoolean("added")) {
                                            // Adds a title and the parent task's lastUpdateDate to
                                            // the contact before passing it to the adapter.
                                            contactJson.put("title", name);
                                            contactJson.put("lastUpdateDate", lastUpdateDate);
                                            contactAdapter.addData(contactJson);
                                        } else {
                                            EdoLog.d("Contact", "Skip:" + name);
                                        }
                                    }
                                }
                            }
                        }

                        contactAdapter.notifyDataSetChanged();

                        TextView textView = (TextView) findViewById(R.id.activity_contact_added_tip_txt);
                        if (contactAdapter.getCount() > 0) {
                            textView.setText(R.string.contact_added_tip);
                        } else {
                            textView.setText(R.string.contact_added_tip_empty);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", UserManager.getInstance().getEdoAccessToken());
        // Same endpoint and 30-day window as the suggestions request, differing only in task type.
        params.put("taskType", String.valueOf(5455));
        long startTime = System.currentTimeMillis() / 1000 - 3600 * 24 * 30;
        params.put("staleTime", String.valueOf(startTime));
        ajaxCallback.url(EdoUtilities.buildUrl(EdoEnvironment.getServerUrl(), "/persistence/getCompletedTasks", EdoUtilities.getDeviceId(), params));
        ajaxCallback.type(String.class).async(AQUtility.getContext());
    }
}
