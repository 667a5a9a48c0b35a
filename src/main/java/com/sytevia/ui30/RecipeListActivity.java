/*
 * Lists the user's recipes in an expandable list, grouped, and opens RecipeDetailActivity for the
 * one picked, passing its doId as TASK_TYPE. Nothing is built until the data service connects:
 * callback stores the service and runs setupViews, which binds the adapter, registers a type 10
 * change listener and requests the managed recipes. recipesCallback refills the shared
 * recipeGroups list in place, and the change listener requests it again. Buttons other than back
 * are locked for a second after a click, and run() unlocks them.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.sytevia.gear.EdoApplication;
import com.sytevia.gear.R;
import com.sytevia.recipe.Recipe;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.adapter.RecipeSectionAdapter;
import com.sytevia.ui30.fragment.CardCoverFlowFragment;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecipeListActivity extends BaseActivity implements View.OnClickListener,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener,
        IEdoDataCallback,
        Runnable {

    /**
     * Set in callback; setupViews and both listeners use it, so they depend on the service having
     * connected.
     */
    IEdoDataService dataService;
    ExpandableListView listView;

    RecipeSectionAdapter adapter;
    /**
     * One list instance shared with the adapter; it is refilled with clear and addAll rather than
     * replaced, so the adapter keeps seeing the current groups.
     */
    List<RecipeManager.ManagedRecipe> recipeGroups;
    boolean backToSmartList;
    /**
     * Set on a non-back button click and cleared by run() 1000 ms later.
     */
    boolean clickBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("Recipe Settings");
        setContentView(R.layout.activity_recipe_list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            backToSmartList = extras.getBoolean("backToSmartList");
        }
        EdoApplication.getDataService(this);
    }

    private void setupViews() {
        recipeGroups = new ArrayList<RecipeManager.ManagedRecipe>();
        adapter = new RecipeSectionAdapter(this,recipeGroups);
        listView = (ExpandableListView) findViewById(R.id.activity_recipe_pinnedListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setChildDivider(new ColorDrawable(getResources().getColor(R.color.edo_bg_gray_light)));
        listView.setGroupIndicator(null);
        listView.setOnGroupExpandListener(this);
        listView.setOnGroupCollapseListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);

        // Registered with 10 here and removed with the same 10 in onDestroy.
        dataService.listen(dataChangedListener, 10);
        dataService.getManagedRecipe(recipesCallback);

        findViewById(R.id.activity_recipe2_back_btn).setOnClickListener(this);
        findViewById(R.id.activity_recipe2_card_preview_btn).setOnClickListener(this);
        findViewById(R.id.activity_recipe2_link_btn).setOnClickListener(this);
    }

    /**
     * callback after connect to service
     *
     * @param obj    obj is IEdoDataService
     */
    @Override
    public void callback(int status, Object obj) {
        dataService = (IEdoDataService) obj;
        setupViews();
    }

    IEdoDataCallback recipesCallback = new IEdoDataCallback() {
        @Override
        public void callback(int status, Object data) {

            List<RecipeManager.ManagedRecipe> recipeGroups = (List<RecipeManager.ManagedRecipe>)data;

            // An empty result is logged and leaves the progress bar showing and the old groups in
            // place; the adapter is refreshed either way.
            if (recipeGroups.size() == 0) {
                EdoLog.e(TAG, "recipelist is null");
            } else {
                findViewById(R.id.activity_recipe_progressBar1).setVisibility(View.GONE);
                RecipeListActivity.this.recipeGroups.clear();
                RecipeListActivity.this.recipeGroups.addAll(recipeGroups);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when the service never connected, in which case no listener was registered.
        if (dataService != null) {
            dataService.disconnect(dataChangedListener, 10);
        }
    }

    @Override
    public void onBackPressed() {

        if (backToSmartList) {
            Intent intent = new Intent(RecipeListActivity.this,
                    SmartTaskActivity.class);
            // The same flag as the back-button path in onClick.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void run() {
        clickBlocked = false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.activity_recipe2_back_btn == id) {
            if (backToSmartList) {
                Intent intent = new Intent(RecipeListActivity.this,
                        SmartTaskActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        } else {
            // Repeated clicks within the 1000 ms window are dropped; the back button handled above
            // is never blocked.
            if (clickBlocked) {
                return;
            }
            clickBlocked = true;
            AQUtility.postDelayed(this, 1000);

            if (R.id.activity_recipe2_link_btn == id) {
                Intent linkAccountsIntent = new Intent(this, LinkedAccountsActivity.class);
                startActivity(linkAccountsIntent);
            }
            else if (R.id.activity_recipe2_card_preview_btn == id) {
                CardCoverFlowFragment frag = CardCoverFlowFragment.create(null);
                frag.show(getSupportFragmentManager(), "card_cover_flow");
            }
        }
    }


    IEdoDataChanged dataChangedListener = new IEdoDataChanged() {

        @Override
        public void callback(int type, int op, String doId, Map<String, Object> exTransInfo) {
            // 0x1a has bits 2, 8 and 16 set, so any type containing one of them reloads the
            // recipes: type 2 gives 2 and reloads, type 4 gives 0 and is ignored.
            if ((type & 0x1a) > 0) {
                dataService.getManagedRecipe(recipesCallback);
            }
        }
    };

    @Override
    public void onGroupExpand(final int groupPosition) {

    }

    @Override
    public void onGroupCollapse(final int i) {
    };


    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, final View view, final int groupPosition, long l) {
        // A group holding exactly one recipe opens it directly and returns true so the list does
        // not expand; any other size returns false and the group expands to show its children.
        if (recipeGroups.get(groupPosition).items.size() == 1) {
            Intent intent = new Intent(RecipeListActivity.this,
                    RecipeDetailActivity.class);
            intent.putExtra("TASK_TYPE", recipeGroups.get(groupPosition).items.get(0).doId);
            startActivity(intent);
            return true;
        }

        return false;

    }

   @Override
   public boolean onChildClick(final ExpandableListView expandableListView, final View view, final int groupPosition, final int childPosition, long l) {
       Recipe recipe = recipeGroups.get(groupPosition).items.get(childPosition);
       Intent intent = new Intent(RecipeListActivity.this,
               RecipeDetailActivity.class);
       intent.putExtra("TASK_TYPE", recipe.doId);
       startActivity(intent);
       return true;
   }

}
