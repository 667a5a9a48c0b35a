/*
 * Builds a three-row debug list whose rows each run a loader when tapped. buildMenu fills two
 * parallel lists, labels and actions, in the same order. The labels become the adapter's array,
 * while the actions stay in the activity. Because the order matches, the position that onItemClick
 * receives is also the index of the action to run.
 */
package com.sytevia.test;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.serviceb.EdoTaskB;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.List;

public class TestDeviceBActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public final static String TAG = "TestDeviceBActivity";

    /**
     * One-method callback, so each row's work can be kept in a list beside its label.
     */
    private interface MenuAction {
        void execute();
    }

    private List<String> menuLabels;
    private List<MenuAction> menuActions;

    private MenuAction markupAction = new MenuAction() {
        @Override
        public void execute() {
            Log.d(TAG, "Load Markup.");
            EdoTaskB.loadMarkup();
        }
    };

    private MenuAction smartTaskB1Action = new MenuAction() {
        @Override
        public void execute() {
            Log.d(TAG, "Load SmartTaskB 1");
            EdoApplication.getDataService().testLoadSmartTaskB1();
        }
    };

    private MenuAction smartTaskB2Action = new MenuAction() {
        @Override
        public void execute() {
            Log.d(TAG, "Load SmartTaskB 2");
            EdoApplication.getDataService().testLoadSmartTaskB2();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_purchase);
        // buildMenu must run before the adapter is made, because it also fills menuActions, which
        // onItemClick reads.
        String[] items = buildMenu();

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<>(TestDeviceBActivity.this,
                R.layout.item_simple_text_with_right_arrow, items));
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EdoLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

    }

    /**
     * Appends to both lists together; adding to only one would put every later row out of step
     * with its action.
     */
    private void addMenuItem(final String menuTitle, MenuAction action) {
        menuLabels.add(menuTitle);
        menuActions.add(action);
    }

    private String[] buildMenu() {
        // Both lists are created fresh on each build, so a second call replaces the entries rather
        // than duplicating them.
        menuLabels = new ArrayList<>();
        menuActions = new ArrayList<>();

        addMenuItem("Load Markup", markupAction);
        addMenuItem("Load Task 1", smartTaskB1Action);
        addMenuItem("Load Task 2", smartTaskB2Action);

        return menuLabels.toArray(new String[]{});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "onItemClick position=" + position);
        // Position indexes straight into menuActions: row 0 runs markupAction, row 1
        // smartTaskB1Action and row 2 smartTaskB2Action.
        MenuAction action = menuActions.get(position);
        if (action != null) {
            action.execute();
        }
    }

}
