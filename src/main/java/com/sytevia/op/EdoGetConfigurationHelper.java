/*
 * Fetches the app configuration from the server no more often than every two hours and merges it
 * into EdoConfig. getDataFromServer asks isUpdateDue first. When no update is due, it posts a 0
 * result without sending a request. Otherwise handleResponse maps status codes, syncs the body
 * into EdoConfig and persists it. On success it records the fetch time in the static lastGetConfig
 * and in the preference "lastGetConfActivity-102". Because the time is static, the throttle is
 * shared by every instance in the process.
 */
package com.sytevia.op;

import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.utils.EdoConfig;
import com.sytevia.utils.EdoUtilities;

public final class EdoGetConfigurationHelper
{
    public static String TAG = "EdoGetConfigurationHelper";
    private EdoOpHelperCallback callBack;

    public EdoGetConfigurationHelper(EdoOpHelperCallback callBack)
    {
        this.callBack = callBack;
    }

    /**
     * Seconds since the epoch. 0 means the time has not yet been loaded from preferences.
     */
    public static long lastGetConfig = 0;
    /**
     * 7200 seconds.
     */
    public static final int DO_CONFIG_INTERVAL = 2 * 60 * 60;
    EdoAjaxCallback requestCallback = new EdoAjaxCallback()
    {
        @Override
        public void callback(
                String url,
                Object json,
                AjaxStatus status)
        {
            handleResponse(url, (String) json, status);
        }

        public void handleResponse(
                String url,
                String jsonString,
                AjaxStatus status)
        {
            final int resultCode;
            final String message = status.getMessage();
            int code = status.getCode();

            Log.d(TAG, "GetEDConfiguration: " + code + " " + message);

            if (code == -101 || code == -102 || code == -103)
                resultCode = -4;
            else if (code != 200)
            {
                resultCode = -1;
            }
            else
            {
                EdoConfig edoConf = EdoConfig.getInstance();
                // Any 200 counts as success even when syncEdoConfig returns false. The config is
                // persisted only when it returns true, but the fetch time is still recorded, so
                // the next fetch waits two hours.
                boolean ok = edoConf.syncEdoConfig(jsonString);

                if (ok)
                {
                    edoConf.persistConfig();
                }
                resultCode = 0;
            }

            if (resultCode == 0)
            {
                lastGetConfig = System.currentTimeMillis()/1000; // update last
                // fetch time
                EdoUtilities.setPref("lastGetConfActivity-102",
                        String.valueOf(lastGetConfig));
            }

            final int result = resultCode;
            AQUtility.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callBack.callback(0, result, null, null);
                }
            });
        }
    };

    private boolean isUpdateDue()
    {
        // Without an existing config, an update is always due.
        if (EdoUtilities.isConfigExist())
        {
            if (lastGetConfig == 0)
            {
                String dfs =
                        EdoUtilities.getPref("lastGetConfActivity-102");
                // The preference is read only while lastGetConfig is 0. If it is missing or
                // unparsable, the time stays 0, so now minus 0 exceeds the interval and the update
                // is due.
                if (dfs != null)
                {
                    try
                    {
                        lastGetConfig = Long.parseLong(dfs);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Strictly greater: with a stored 1000, a time of 8200 is not due and 8201 is.
            return (System.currentTimeMillis()/1000 - lastGetConfig) > DO_CONFIG_INTERVAL;
        }

        return true;
    }

    public void getDataFromServer()
    {
        if (!isUpdateDue())
        {
            Log.d(TAG, "Don't update Configuration in short time!");

            // The skip still posts a callback, so callers get exactly one answer on either path.
            AQUtility.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callBack.callback(0, 0, null, null);
                }
            });

        }
        else
        {
            String baseUrl = EdoEnvironment.getServerUrl();
            String url = baseUrl + "/configuration/getEDConfiguration";
            requestCallback.url(url)
                    .type(String.class).uiCallback(false);
            requestCallback.async(AQUtility.getContext());
        }
    }

    public interface EdoGetServerDataCallback
    {
        public void callback(int result);
    }
}
