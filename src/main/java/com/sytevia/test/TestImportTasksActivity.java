/*
 * Lists the plain files in a fixed folder on external storage. When one is tapped, it reads the
 * file as JSON, hands the parsed tree to the task manager and then asks the data service to
 * refresh its smart list. The folder scan is posted to the main looper from onCreate, so it runs
 * on the UI thread after creation returns. The scan fills fileNames, which onItemClick then
 * indexes by row position.
 */
package com.sytevia.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TestImportTasksActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private final String logTag = "ListFiles";
    private String[] fileNames;
    private final String tasksDirPath = "/sdcard/tasks/";
    Handler handler;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(logTag, "onCreate this=" + this);
        setContentView(R.layout.activity_test_import_tasks);
        listView = (ListView) findViewById(R.id.list_view);
        handler = new Handler(Looper.getMainLooper());
        // Any exception from the scan is printed here, leaving the list without an adapter or
        // click listener. For example, a missing folder makes listFiles return null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "Runnable in onCreate");
                try {
                    loadFileList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "requestCode = " + requestCode + "  resultCode = " + resultCode);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(logTag, "file:" + position + ":" + fileNames[position]);
        try {
            // The name comes from the same position as the row and is joined to the folder path,
            // so row 0 showing "a.json" reads "/sdcard/tasks/a.json".
            String control = EdoIOUtilities.readTextFile(tasksDirPath + fileNames[position]);
            // An empty or null file skips parsing and storing, but the refresh below still runs.
            if (!TextUtils.isEmpty(control)) {
                JsonNode root;
                root = EdoUtilities.jsonMapper().readTree(control);
                TaskManager.getInstance().storeTasks(root);
            }
            EdoApplication.getDataService().refreshSmartList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFileList() throws Exception {
        File[] files = new File(tasksDirPath).listFiles();
        List<String> fileNameList = new ArrayList<>();
        for (int i=0;i<files.length;i++) {
            File f = files[i];
            // Directories are skipped and not searched, so only files at the top level reach the
            // list.
            if (!f.isDirectory()) {
                Log.i(logTag, f.getName());
                fileNameList.add(f.getName());
            }
        }
        // fileNames keeps the same order as the adapter rows, which onItemClick depends on.
        fileNames = fileNameList.toArray(new String[]{});
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(TestImportTasksActivity.this,
                android.R.layout.simple_list_item_1, fileNames);
        listView.setAdapter(adapter);
        // The click listener is set only here, after fileNames is assigned, so a tap never indexes
        // a null array.
        listView.setOnItemClickListener(this);

    }


}
