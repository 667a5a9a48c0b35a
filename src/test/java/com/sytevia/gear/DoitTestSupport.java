package com.sytevia.gear;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sytevia.op.EdoUserAuthHelper;
import com.sytevia.task.Task;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.webengine40.EdoWebView;
import com.sytevia.webengine40.EdoWebdoEngine;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A user as the app makes one: an account created through the server, then the login screen's steps. */
public final class DoitTestSupport {

	private DoitTestSupport() {
	}

	/** Creates the account (with the server's tasks for it), logs in and waits until the app holds those tasks. */
	public static String login(String name, String password, List<Map<String, Object>> serverTasks) {
		HashMap<String, Object> info = new HashMap<>();
		info.put("email", name);
		EdoTestHelper.answer("the account", c -> EdoUserAuthHelper.create(name, password, info, c, EdoUserAuthHelper.ACCT_TYPE_EMAIL));
		for (Map<String, Object> t : serverTasks) {
			EdoTestHelper.server().addTask(name, t);
		}
		Object[] login = EdoTestHelper.logIn("the login", true,
				c -> EdoUserAuthHelper.login(name, password, c, EdoUserAuthHelper.ACCT_TYPE_EMAIL, null, true));
		for (Map<String, Object> t : serverTasks) {
			String id = (String) t.get("taskId");
			EdoTestHelper.waitFor("task " + id, () -> EdoTestHelper.dataService().getTaskById(id) != null);
		}
		return (String) login[1];
	}

	/** A task as the server's discovery stores it. */
	public static Map<String, Object> task(String id, int type, String title, Map<String, Object> payload) {
		Map<String, Object> t = new HashMap<>();
		t.put("taskId", id);
		t.put("taskType", type);
		t.put("group", 2);
		t.put("state", 1);
		t.put("title", title);
		t.put("dueDate", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
		t.put("payload", payload == null ? new HashMap<String, Object>() : payload);
		return t;
	}

	/** Presses a button (1 positive, 2 negative) of the alert/confirm dialog the screen shows under tag. */
	public static void press(FragmentActivity activity, String tag, int button) {
		EdoTestHelper.waitFor("the " + tag + " dialog",
				() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		int id = button == 1 ? R.id.dialog_layout_alert_button1 : R.id.dialog_layout_alert_button2;
		View v = f.getView() != null ? f.getView().findViewById(id) : f.getDialog().findViewById(id);
		v.performClick();
		EdoTestHelper.waitFor("the dialog to close", () -> true);
	}

	/** Opens the card screen for a stored task with the intent the app builds for it. */
	public static TaskDetailActivity openTask(String id) {
		Intent intent = ActivityUtils.getIntent(EdoTestHelper.app(), stored(id));
		TaskDetailActivity a = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
		EdoTestHelper.waitFor("the task on screen", () -> {
			java.lang.reflect.Field f = TaskDetailActivity.class.getDeclaredField("doHelper");
			f.setAccessible(true);
			return f.get(a) != null;
		});
		return a;
	}

	/** What the card page does: GAJavaScript.performSelector(name, args...). */
	public static void page(String name, String... args) {
		EdoWebView v = EdoWebdoEngine.getWebView(1);
		if (args.length == 1)
			v.performSelector(name, args[0]);
		else if (args.length == 2)
			v.performSelector(name, args[0], args[1]);
		else
			v.performSelector(name);
		EdoTestHelper.waitFor(name, () -> true);
	}

	public static Task stored(String id) {
		return EdoTestHelper.dataService().getTaskById(id);
	}
}
