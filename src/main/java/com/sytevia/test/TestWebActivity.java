/*
 * Hosts an engine-supplied web view that shows a task detail page, and forwards the activity's
 * lifecycle calls and results to a TaskWebHost. onCreate attaches the web view to the content
 * container and requests the data service with this activity as the callback. When callback
 * receives the service, it loads user info and tells the page which task type to show. A back
 * press goes to the page first and arms a close after a delay. The host's messages 1103 and 1104
 * either cancel that close or close at once.
 */
package com.sytevia.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.ui30.SmartTaskActivity;
import com.sytevia.webengine40.EdoWebHost;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

public class TestWebActivity extends BaseActivity implements View.OnClickListener,IEdoDataCallback,Runnable {

    EdoWebView webView;
    TaskWebHost webHost;
    ViewGroup contentContainer;
    CommonTaskDetailTitle titleBar;

    IEdoDataService dataService;

    boolean backToSmartList;
    int taskType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_detail);

        // With no extras, both fields keep their defaults, false and 0. With extras but no
        // TASK_TYPE key, the type becomes 8888.
        Bundle args = getIntent().getExtras();
        if(args != null)
        {
            backToSmartList = args.getBoolean("backToSmartList");
            taskType = args.getInt("TASK_TYPE", 8888);
        }

        webHost = new TaskWebHost(this);
        contentContainer = (ViewGroup) findViewById(R.id.activity_task_detail_content);
        webView = EdoWebdoEngine.getWebView(1);
        webView.attachWebview(webHost, contentContainer);

        titleBar = (CommonTaskDetailTitle) findViewById(R.id.activity_task_detail_title);
        titleBar.updateTitle(this, null);

        // The activity is passed as its IEdoDataCallback; callback() is where the returned service
        // is stored.
        EdoApplication.getDataService(this);

        webHost.onCreate();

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
        webHost.onDestory();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Before callback has stored the service, the result is wrapped in a one-off callback and
        // forwarded from there. Once the service is stored, the result goes straight to the host.
        if (dataService == null) {
            EdoApplication.getDataService(new IEdoDataCallback() {
                           @Override
                           public void callback(int result, Object serviceData) {
                               webHost.onActivityResult(requestCode,resultCode,data);
                           }
                       }
            );

        } else {
            webHost.onActivityResult(requestCode,resultCode,data);

        }
    }

    /**
     * Static, with an explicit activity field, so the host can reach closeDetail and the pending
     * runnable from its message handling.
     */
    static class TaskWebHost extends EdoWebHost
    {

        TestWebActivity activity;
        public TaskWebHost(TestWebActivity activity)
        {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // The base handler runs first; the cases below only cancel or complete the pending
            // close.
            super.handleMessage(msg);

            switch (msg.what){
                case 1103:
                    // Removes the delayed close posted by sendBackPressed, so the activity stays
                    // open.
                    AQUtility.removePost(activity);
                    break;
                case 1104:
                    // Cancels the delayed close and closes right away instead of waiting out the
                    // delay.
                    AQUtility.removePost(activity);
                    activity.closeDetail();
                    break;
            }
        }
    }


    @Override
    public void callback(int result, Object data) {
        dataService = (IEdoDataService) data;

        EdoWebdoEngine.loadUserInfo(0,null);

        // Tells the page which detail to show; for example, a taskType of 5 sends
        // "edo.setTaskDetail(5);".
        webView.sendJavascript(String.format("edo.setTaskDetail(%d);",taskType));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.common_title_left_img) {
            sendBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the title's left image, so neither one finishes the
        // activity directly.
        sendBackPressed();
    }

    @Override
    public void run() {
        // Runs only if the delayed post from sendBackPressed was not removed, and closes the
        // detail anyway.
        closeDetail();
    }

    private void sendBackPressed() {
        // Close the detail after a delay unless the web host cancels it
        AQUtility.postDelayed(this,4000);

        // The timer is armed before the page is told, so a host reply can only remove a post that
        // already exists.
        webView.sendJavascript("edo.nativeEvent('edo-back-button-pressed');");
    }


    private void closeDetail()
    {
        // The web view comes from the engine rather than from this layout, so it is detached from
        // the container before the activity ends.
        webView.detachWebview(contentContainer);

        if(backToSmartList) {
            Intent listActivity = new Intent(TestWebActivity.this, SmartTaskActivity.class);
            // If a list activity exists in this task, the activities above it are closed instead
            // of stacking another copy on top.
            listActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(listActivity);
        }

        finish();
    }

}
