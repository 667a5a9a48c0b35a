package com.sytevia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.ui30.AccountSettingsActivity;
import com.sytevia.ui30.RecipesTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account settings' debug row opens the tools list; each row opens its test screen with its layout. */
@RunWith(RobolectricTestRunner.class)
public class TestToolsActivityTest {

	@Test
	public void debugRowOpensToolsAndEachToolOpensItsScreen() throws Exception {
		RecipesTestSupport.loginNewUser("tools@example.com", "Secret123");
		AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class,
				new Intent(EdoTestHelper.app(), AccountSettingsActivity.class)).setup().get();
		assertTrue(settings.findViewById(R.id.activity_account_settings_debug_btn).isShown());
		settings.findViewById(R.id.activity_account_settings_debug_btn).performClick();
		Intent toolsIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(TestToolsActivity.class.getName(), toolsIntent.getComponent().getClassName());

		TestToolsActivity tools = Robolectric.buildActivity(TestToolsActivity.class, toolsIntent).setup().get();
		ListView list = tools.findViewById(R.id.list_view);
		String[] expected = {"DebugActivity", "TestActivity", "TestContactActivity", "TestControlsActivity",
				"TestDeviceBActivity", "TestImportTasksActivity", "TestPurchaseActivity", "TestWebActivity"};
		assertEquals(expected.length, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], list.getAdapter().getItem(i));
			shadowOf(list).performItemClick(i);
			Intent next = shadowOf(tools).getNextStartedActivity();
			assertEquals("com.sytevia.test." + expected[i], next.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity opened = Robolectric.buildActivity(screen, next).setup().get();
			EdoTestHelper.waitFor(expected[i], () -> true);
			ViewGroup content = opened.findViewById(android.R.id.content);
			assertNotNull(expected[i], content.getChildAt(0));
			assertFalse(expected[i], opened.isFinishing());
		}
	}
}
