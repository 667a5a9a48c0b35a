package com.sytevia.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.sytevia.gear.EdoTestHelper;
import com.sytevia.ui30.EmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The split-screen list offers the launcher apps that can open beside this one, and opens the one picked. */
@RunWith(RobolectricTestRunner.class)
public class MultiWindowAppListHelperTest {

	private static void installLauncherApp(String pkg, String label, boolean multiWindow) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.metaData = new Bundle();
		app.metaData.putBoolean("com.samsung.android.sdk.multiwindow.enable", multiWindow);
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.applicationInfo = app;
		activity.nonLocalizedLabel = label;
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = activity;
		ri.nonLocalizedLabel = label;
		shadowOf(EdoTestHelper.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
	}

	@Test
	public void listsMultiWindowAppsAndLaunchesThePickedOne() {
		// A plain phone: the smart list hides its split-screen button.
		assertFalse(SamsungHelper.isMultiWindowEnabled());
		installLauncherApp("org.example.notes", "Notes", true);
		installLauncherApp("org.example.game", "Game", false);

		EmptyActivity activity = Robolectric.buildActivity(EmptyActivity.class).setup().get();
		new MultiWindowAppListHelper().show(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		Intent launched = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), launched.getComponent());
		assertEquals(Intent.ACTION_MAIN, launched.getAction());
	}
}
