/*
 * Uploads the logged-in user's preferences and the tasks changed since the last accepted upload to
 * the persistence endpoint, at most once per STORE_DATA_INTERVAL seconds. execute checks its
 * guards, builds the payload on an AsyncTask worker thread and posts it from the UI thread.
 * StoreDataAjaxCallback then advances lastStoreDate, which the next build uses as its cutoff.
 * isStoring, pendingStoreTime and lastStoreDate are static and shared by all instances;
 * lastStoreDate is in seconds and mirrored in the "lastStoreActiviy" preference. Results passed to
 * the callback are 0 for success, -1 for failure, -2 when skipped and -4 for status codes -101 to
 * -103.
 */
package com.sytevia.op;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoApplication;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

import org.apache.http.entity.StringEntity;

/**
 * This class is used to persist the user and task data to the server.
 * 
 */
public final class EdoStoreDataHelper {

    public static final String TAG = "EdoServerData";
    /**
     * Seconds timestamp taken when the last payload was built; a successful response turns it into
     * lastStoreDate.
     */
    private static long pendingStoreTime = 0;
    /**
     * Seconds timestamp of the last snapshot the server accepted; 0 means not yet loaded, see
     * getLastStoreDate.
     */
    private static long lastStoreDate = 0;
    public static long STORE_DATA_INTERVAL = 5; // Only call store activity
                                                // server API every 5 seconds
    private static boolean isStoring = false;

    private EdoOpHelperCallback opCallback = null;

    EdoAjaxCallback ajaxCallback;

    public EdoStoreDataHelper(EdoOpHelperCallback callBack) {
        opCallback = callBack;
    }

    public void execute() {
        // A store already running, or a newly generated user, skips the upload and reports -2.
        if (isStoring || UserManager.newGeneratedUser) {
            notifyCallback(-2, true);
            return;
        }
        String accessToken = UserManager.getInstance().getEdoAccessToken();
        if (accessToken == null || accessToken.length() == 0) {
            EdoLog.w(TAG, "Skip StoreServerData empty accessToken");
            notifyCallback(-2, true);
            return;
        }
        // A fresh callback per run, so a storeTime from an earlier run is not reused.
        ajaxCallback = new StoreDataAjaxCallback();
        // Throttle in seconds: with lastStoreDate 1000 and now 1003, 3 < 5 and the call returns
        // -2; at 1005 the upload proceeds.
        if (System.currentTimeMillis() / 1000 - lastStoreDate < STORE_DATA_INTERVAL) {
            // do not need to storeData
            notifyCallback(-2, true);
            return;
        }
        // first build the storeData
        class StoreDataTask extends AsyncTask<String, Integer, String> {

            @Override
            protected void onPreExecute() {
                // Set on the UI thread before the build starts, so a second execute during the
                // build is rejected.
                isStoring = true;
            }

            @Override
            protected String doInBackground(String... params) {
                return buildInBackground(params);
            }

            protected String buildInBackground(String... params) {
                // Copies the build time into the callback so that the response records the time of
                // this snapshot.
                String storeData = buildStoreData();
                ((StoreDataAjaxCallback) ajaxCallback).storeTime = pendingStoreTime;
                return storeData;
            }

            @Override
            protected void onPostExecute(String storeData) {
                sendStoreData(storeData);
            }

            protected void sendStoreData(String storeData) {
                // Empty when the user is not logged in or building failed; this path reports -2
                // and releases isStoring.
                if (TextUtils.isEmpty(storeData)) {
                    EdoLog.e(TAG, "StoreServerData cancelled : storeData empty");
                    opCallback.callback(0 /* tag */, -2 /* result */, null, null);
                    isStoring = false;
                    return;
                }
                if (opCallback != null) {
                }
                String url = EdoEnvironment.getServerUrl() + "/persistence/storeData";

                // build UrlEntity.
                HashMap<String, Object> params = new HashMap<String, Object>();
                StringEntity entity;
                try {
                    entity = new StringEntity(storeData, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    opCallback.callback(0 /* tag */, -1 /* result */, null, null);
                    isStoring = false;
                    return;
                }
                params.put("%entity", entity);

                EdoLog.d(TAG, "StoreData url=" + url);
                ajaxCallback.url(url).type(String.class).uiCallback(true).params(params);
                ajaxCallback.async(AQUtility.getContext());

                // Cleared as soon as the request is queued, not when the response arrives.
                isStoring = false;
            }

        }

            StoreDataTask storeDataTask = new StoreDataTask();
            storeDataTask.execute((String) null);
    }

    public class StoreDataAjaxCallback extends EdoAjaxCallback {

        long storeTime = 0;

        @Override
        public void callback(String url, String object, AjaxStatus status) {
            String msg = status.getMessage();
            int statusCode = status.getCode();
            Log.d(TAG, "StoreData : " + statusCode + " " + msg);
            int result = -1;
            // Only a 200 advances the cutoff, and a storeTime of 0 leaves lastStoreDate unchanged.
            // The new value is written to the preference so it survives a restart. Any other code
            // leaves the cutoff in place, so the same changes are sent again next time.
            if (statusCode == 200) {
                if (storeTime != 0) {
                    lastStoreDate = storeTime;
                }
                pendingStoreTime = 0;
                result = 0;
                EdoUtilities.setPref("lastStoreActiviy", String.valueOf(lastStoreDate));
            } else if(statusCode == -101 || statusCode == -102
                    || statusCode == -103){
                result = -4;
            }
            opCallback.callback(0 /* tag */, result, null, null);
        }
    }

    private static String buildStoreData() {

        String storeData = null;
        // A logged-out user yields null, which callers treat as nothing to send.
        if (UserManager.getInstance().isLogined() == false) {
            return null;
        }
        try {

            EdoSmartTaskDAL taskDAL = EdoSmartTaskDAL.getInstance();
            StringBuilder sb = new StringBuilder();
            UserManager userMgr = UserManager.getInstance();
            String userName = userMgr.getUserName();
            // The JSON is built by concatenation as {"userName":"…","user":<prefs
            // JSON>,"genericList":<tasks JSON>}, with the user and task strings inserted as given.
            sb.append("{\"userName\":\"").append(userName).append("\"");

            long lastKnownDate = getLastStoreDate();
            String userPref = userMgr.getUserWithPrefAsString(lastKnownDate);
            sb.append(",\"user\":").append(userPref);
            // Taken after the preferences are read and before the tasks are queried; it becomes
            // the cutoff once the server accepts the upload.
            pendingStoreTime = System.currentTimeMillis() / 1000;

            String taskStr = TaskManager.tasksToJson(taskDAL.getUpdatedTasAfter(lastKnownDate));
            sb.append(",\"genericList\":").append(taskStr).append("}");

            storeData = sb.toString();
        } catch (Exception e) {

            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return storeData;
    }

    public static long getLastStoreDate() {
        // The cached value wins; otherwise it is loaded from the preference, falling back to
        // EdoApplication.startDate when the preference is missing or unparsable.
        if (lastStoreDate != 0) {
            return lastStoreDate;
        }
        String lastStoreStr = EdoUtilities.getPref("lastStoreActiviy");
        if (lastStoreStr != null) {
            try {
                lastStoreDate = Long.parseLong(lastStoreStr);
            } catch (Exception e) {
                EdoLog.e(TAG, "Parse Last Store Data error :" + lastStoreStr);
                lastStoreDate = EdoApplication.startDate;
            }
        } else {
            lastStoreDate = EdoApplication.startDate;
        }
        return lastStoreDate;
    }

    private void notifyCallback(final int errCode, boolean posted) {
        if (opCallback != null) {
            // Posting defers the callback until after execute has returned, so callers always see
            // it asynchronously; every call in this class passes true.
            if (posted) {
                AQUtility.post(new Runnable() {

                    @Override
                    public void run() {
                        opCallback.callback(0, errCode, null, null);
                    }
                });
            } else {
                opCallback.callback(0, errCode, null, null);
            }

        }
    }

    /**
     * Sends the latest data to the server without reporting the result.
     */
    public static void storeData() {
        // Builds on the calling thread, unlike execute, and checks neither the throttle nor
        // isStoring. The response is ignored, so lastStoreDate is not advanced.
        String storeData = buildStoreData();
        if (storeData == null || storeData.length() == 0) {
            return;
        }
        StringEntity entity = null;
        try {
            entity = new StringEntity(storeData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("%entity", entity);
        EdoAjaxCallback ajaxCB = new EdoAjaxCallback() {

            @Override
            public void callback(String arg0, Object arg1, AjaxStatus arg2) {
                handleResult(arg0, (String) arg1, arg2);
            }

            public void handleResult(String url, String resultObject, AjaxStatus status) {
                // the result is ignored
            }
        };

        String url = EdoEnvironment.getServerUrl() + "/persistence/storeData";
        ajaxCB.url(url).type(String.class).uiCallback(true).params(params);
        ajaxCB.async(AQUtility.getContext());
    }
}
