package com.sytevia.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.gear.R;
import com.sytevia.ui30.BaseActivity;

/**
 * The debug tools opened from the account settings: one row per test screen, each opening it.
 */
public class TestToolsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public final static String TAG = "TestToolsActivity";

    private static final Class<?>[] SCREENS = {DebugActivity.class, TestActivity.class,
            TestContactActivity.class, TestControlsActivity.class, TestDeviceBActivity.class,
            TestImportTasksActivity.class, TestPurchaseActivity.class, TestWebActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_import_tasks);
        String[] items = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            items[i] = SCREENS[i].getSimpleName();
        }
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_simple_text_with_right_arrow, items));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
