package com.sytevia.ui30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.gear.EdoTestHelper;
import com.sytevia.gear.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebTestSupport;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrHandler;

import com.sytevia.common.EdoEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/** The smart list: the user's cards go to the card page, and the page's buttons act on them. */
@RunWith(RobolectricTestRunner.class)
public class SmartTaskActivityTest {

	private static void storeCards() throws Exception {
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree("["
				+ "{\"taskId\":\"c1\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Pay rent\"," + due + "},"
				+ "{\"taskId\":\"c2\",\"taskType\":2083,\"group\":2,\"state\":1,\"title\":\"Buy milk\"," + due + "}]"));
	}

	private static SmartTaskActivity open() {
		// As the login screen opens it.
		Intent intent = new Intent(EdoTestHelper.app(), SmartTaskActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("fromLogin", true);
		ActivityController<SmartTaskActivity> c = Robolectric.buildActivity(SmartTaskActivity.class, intent).setup();
		return c.get();
	}

	@Test
	public void cardsReachThePageAndAcceptAndRejectChangeThem() throws Exception {
		IEdoDataService service = EdoWebTestSupport.loginNewUser("smart1@example.com");
		storeCards();
		service.refreshSmartList();
		SmartTaskActivity activity = open();
		EdoWebView web = EdoWebdoEngine.getWebView(EdoWebdoEngine.WEBVIEW_CARDS);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/edong/html/cards.html#/cards"));
		EdoTestHelper.waitFor("the cards on the page", () ->
				EdoWebTestSupport.sentJavascript(web).contains("edo.loadCardList('[") 
				&& EdoWebTestSupport.sentJavascript(web).contains("Buy milk"));
		assertTrue(EdoWebTestSupport.sentJavascript(web).contains("Pay rent"));

		// The page's Accept and Reject buttons.
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		web.performSelector("JSAcceptTask", "c1", "2083");
		com.sytevia.services.DataServiceTestSupport.awaitSmartListIdle(service);
		web.performSelector("JSDeleteTask", "c2", "2083", "0");
		assertEquals(4, EdoSmartTaskDAL.getInstance().getTaskState("c1"));
		assertEquals(2, EdoSmartTaskDAL.getInstance().getTaskState("c2"));
		assertTrue(EdoWebTestSupport.sentJavascript(web).contains("edo.removeCard('c2');"));
	}

	@Test
	public void pullDownLoadsCardsAddedOnTheServer() throws Exception {
		IEdoDataService service = EdoWebTestSupport.loginNewUser("smart3@example.com");
		SmartTaskActivity activity = open();
		EdoWebView web = EdoWebdoEngine.getWebView(EdoWebdoEngine.WEBVIEW_CARDS);
		EdoTestHelper.waitFor("the first list", () -> EdoWebTestSupport.sentJavascript(web).contains("edo.loadCardList("));

		// A pull while the app is still loading joins that load: wait for it as the app's callers do.
		EdoTestHelper.load();

		// Another device of this user stores a card on the server.
		String due = "\"dueDate\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\"";
		HttpURLConnection post = (HttpURLConnection) new URL(EdoEnvironment.getServerUrl()
				+ "/persistence/storeData?accessToken=" + EdoUtilities.getPref("syteviaAccessToken")).openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		post.getOutputStream().write(("{\"genericList\":[{\"taskId\":\"c9\",\"taskType\":2083,\"group\":2,"
				+ "\"state\":1,\"title\":\"Water plants\"," + due + "}]}").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, post.getResponseCode());

		// The pull itself: the widget's scroll animation never settles under a paused looper, so the
		// test calls the screen's refresh handler as the widget does when the pull is released.
		PtrHandler pull = ReflectionHelpers.getField(activity.refreshLayout, "mPtrHandler");
		pull.onRefreshBegin(activity.refreshLayout);
		EdoTestHelper.waitFor("the server's card on the page",
				() -> EdoWebTestSupport.sentJavascript(web).contains("Water plants"));
	}

	private static void installLauncherApp(String pkg, String label, boolean multiWindow) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.metaData = new Bundle();
		app.metaData.putBoolean("com.samsung.android.sdk.multiwindow.enable", multiWindow);
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.applicationInfo = app;
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = activity;
		ri.nonLocalizedLabel = label;
		shadowOf(EdoTestHelper.app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
	}

	@Test
	public void multiWindowButtonListsTheAppsThatShareTheScreenAndStartsThePickedOne() {
		EdoWebTestSupport.loginNewUser("smart4@example.com");
		installLauncherApp("org.example.notes", "Notes", true);
		installLauncherApp("org.example.game", "Game", false);
		SmartTaskActivity activity = open();
		View multi = activity.findViewById(R.id.activity_smart_task_title_multi);
		assertTrue(multi.isShown());
		multi.performClick();

		// Only the app that declares multi-window support is offered.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Intent launched = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), launched.getComponent());
		assertEquals(Intent.ACTION_MAIN, launched.getAction());
	}

	@Test
	public void titleButtonsOpenTheirScreensAndBackAsksFirst() {
		EdoWebTestSupport.loginNewUser("smart2@example.com");
		SmartTaskActivity activity = open();
		int[] buttons = {R.id.activity_smart_task_title_menu, R.id.activity_smart_task_title_doits,
				R.id.activity_smart_task_title_reminder};
		Class<?>[] screens = {AccountSettingsActivity.class, RecipeListActivity.class, RemindersActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(activity.getString(R.string.exit_app_confirm), ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(activity).getNextStartedActivity() != null);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent exit = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("shutdown", false));
	}

	@Test
	public void anAdThatDoesNotLoadDropsTheOldAdCard() {
		EdoWebTestSupport.loginNewUser("smart5@example.com");
		// The ad card an earlier ad load left, as EdoFacebookAds stores it, shown on the list an hour ago.
		Task ad = new Task("ad1");
		ad.discover(5505);
		ad.group = 2;
		ad.title = "FB Ads";
		ad.state = 4;
		ad.onSmartList = true;
		ad.lastUpdateDate = ad.lastUpdateTime = System.currentTimeMillis() / 1000 - 3600;
		ad.expiryDate = 7676526817L;
		ad.payload = new HashMap<>();
		EdoSmartTaskDAL.getInstance().storeSmartTask(ad);

		// The screen loads an ad; the ads stand-in has none to give.
		open();
		EdoTestHelper.waitFor("the old ad card dropped", () -> EdoSmartTaskDAL.getInstance().getTaskState("ad1") == 2);
	}

	@Test
	public void rejectTappedBeforeTheDataServiceJoinsIsIgnoredWithoutAnError() throws Exception {
		EdoWebTestSupport.loginNewUser("smart6@example.com");
		storeCards();
		// Shown but not yet drawn: the data service reaches the screen by a callback still queued.
		Intent intent = new Intent(EdoTestHelper.app(), SmartTaskActivity.class).putExtra("fromLogin", true);
		Robolectric.buildActivity(SmartTaskActivity.class, intent).create().start().resume();
		EdoWebView web = EdoWebdoEngine.getWebView(EdoWebdoEngine.WEBVIEW_CARDS);
		ShadowLog.clear();
		web.performSelector("JSDeleteTask", "c2", "2083", "0");
		// The bridge logs the call of any page method that fails.
		List<ShadowLog.LogItem> failed = ShadowLog.getLogsForTag(EdoWebView.class.getSimpleName());
		assertTrue(failed.toString(), failed.isEmpty());
		assertEquals(1, EdoSmartTaskDAL.getInstance().getTaskState("c2"));
	}
}
