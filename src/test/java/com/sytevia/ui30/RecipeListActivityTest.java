package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The do-its by section, each to its detail; the card preview; the link to linked accounts. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListActivityTest {

	@Test
	public void sectionsOpenDetailPreviewAndLinkedAccounts() {
		RecipesTestSupport.loginNewUser("list@example.com", "Secret123");
		RecipeListActivity activity = Robolectric.buildActivity(RecipeListActivity.class,
				new Intent(EdoTestHelper.app(), RecipeListActivity.class)).setup().get();
		final ExpandableListView list = activity.findViewById(R.id.activity_recipe_pinnedListView);
		EdoTestHelper.waitFor("the do-it sections", () -> list.getExpandableListAdapter().getGroupCount() > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.activity_recipe_progressBar1).getVisibility());

		// The first section, as the user sees it, is the calendar one with its two do-its.
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("Calendar & Reminders", ((TextView) group.findViewById(R.id.item_recipe_title)).getText().toString());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		// Tapping the section expands it; tapping its second do-it opens that do-it's settings.
		list.performItemClick(group, 0, 0);
		assertTrue(list.isGroupExpanded(0));
		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecipeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2083, detail.getIntExtra("TASK_TYPE", 0));

		activity.findViewById(R.id.activity_recipe2_card_preview_btn).performClick();
		EdoTestHelper.waitFor("the card preview", () -> activity.getSupportFragmentManager().findFragmentByTag("card_cover_flow") != null);

		// A second tap within a second is dropped: the user waits a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.activity_recipe2_link_btn).performClick();
		Intent linked = shadowOf(activity).getNextStartedActivity();
		assertNotNull(linked);
		assertEquals(LinkedAccountsActivity.class.getName(), linked.getComponent().getClassName());
	}
}
