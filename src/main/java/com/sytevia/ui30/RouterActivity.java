/*
 * Launch screen that routes the user: a logged-in user waits in the background for the application
 * to finish starting, and the intent's data URI then goes to the routing helper. Anyone else goes
 * to the login screen with their last login type, or to the first-time screen if there is none.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoRoutingHelper;

public class RouterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        EdoReporting.logEvent("S_Router_Activity");
        if (EdoUtilities.isLogined()){
            new WaitForStartTask().execute();
        }else{
            String lastLoginType = EdoUtilities.getAcctBackupPref("loginType");
            Intent newIntent;
            // A stored login type other than null or "0" opens login with that type.
            if (lastLoginType != null && !"0".equals(lastLoginType)){
                newIntent = new Intent(this, LoginActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.putExtra("loginType",lastLoginType);
            }else{
                newIntent = new Intent(this, FirstTimeStaticActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(newIntent);
            finish();
        }
    }

    class WaitForStartTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            try{
                long startTime = System.nanoTime();
                // Polls every 50 ms until the application flag is set, then logs the wait in
                // milliseconds.
                while (!EdoApplication.STARTED){
                    Thread.sleep(50);
                }
                long endTime = System.nanoTime();
                EdoLog.i(TAG, "wait time:" + (endTime - startTime) / 1000000 + " ms");
            }catch (Exception e){
                e.printStackTrace();
            }
            return  null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Uri uri = getIntent().getData();
            // The activity finishes only when the helper reports that it handled the URI.
            if (EdoRoutingHelper.processSyteViaPage(RouterActivity.this, uri)){
                overridePendingTransition(0,0);
                finish();
            }
        }
    }

}
