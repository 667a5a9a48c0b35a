package com.sytevia.gear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.sytevia.account.DbAuthActivity;
import com.sytevia.account.FbAuthActivity;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.dal.EdoSmartTaskDAL;
import com.sytevia.notification.AppEventReciver;
import com.sytevia.task.Task;
import com.sytevia.task.TaskManager;
import com.sytevia.ui30.ActivityUtils;
import com.sytevia.ui30.AttachmentsActivity;
import com.sytevia.ui30.EdoWebActivity;
import com.sytevia.ui30.EmptyActivity;
import com.sytevia.ui30.GroupedTaskWebActivity;
import com.sytevia.ui30.PermissionsRequestActivity;
import com.sytevia.ui30.RecipesTestSupport;
import com.sytevia.ui30.SmartMergeStep2Activity;
import com.sytevia.ui30.TaskDetailActivity;
import com.sytevia.utils.EdoUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every activity, service and receiver the manifest declares opens or runs, as a logged-in user meets it. */
@RunWith(RobolectricTestRunner.class)
public class ManifestComponentsTest {

	private static PackageInfo declared;

	private static PackageInfo declared() throws Exception {
		if (declared == null) {
			RecipesTestSupport.loginNewUser("manifest@example.com", "secret1");
			declared = EdoTestHelper.app().getPackageManager().getPackageInfo(EdoTestHelper.app().getPackageName(),
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
			callerIntents();
		}
		return declared;
	}

	/** Cards of the types whose screens open from the smart list, stored as the server sends them. */
	private static final int[] CARD_TYPES = {100, 2071, 7, 5455, 2077, 5464, 5461, 2030};

	/** The Dropbox sign-in hand-off: it has no layout, it leaves for the Dropbox flow at once. */
	private static final String NO_LAYOUT = DbAuthActivity.class.getName();

	private static final Map<String, Intent> callerIntents = new HashMap<>();

	/** The intents the app's own callers build for the screens that need extras. */
	private static void callerIntents() throws Exception {
		StringBuilder cards = new StringBuilder("[");
		for (int type : CARD_TYPES) {
			cards.append(cards.length() > 1 ? "," : "").append("{\"taskId\":\"card").append(type)
					.append("\",\"taskType\":").append(type).append(",\"group\":2,\"state\":1,\"title\":\"Card ")
					.append(type).append("\"}");
		}
		TaskManager.getInstance().storeTasks(EdoUtilities.jsonMapper().readTree(cards.append("]").toString()));
		for (Task task : EdoSmartTaskDAL.getInstance().getTask()) {
			Intent intent = ActivityUtils.getIntent(EdoTestHelper.app(), task);
			if (intent != null && task.taskId.startsWith("card")) {
				callerIntents.put(intent.getComponent().getClassName(), intent);
			}
		}
		// ActivityUtils.getIntent(activity, id, type): any other type opens the detail screen; an attachments card
		// (made on the device, never stored from the server) opens its list.
		callerIntents.put(TaskDetailActivity.class.getName(), new Intent().putExtra("TASK_TYPE", 2030)
				.putExtra("TASK_ID", "card2030"));
		callerIntents.put(AttachmentsActivity.class.getName(), new Intent().putExtra("TASK_TYPE", 5459)
				.putExtra("TASK_ID", "card5459"));
		// BaseActivityWithCardJS: a group of cards.
		callerIntents.put(GroupedTaskWebActivity.class.getName(), new Intent().putExtra("TASK_TYPE", 2030)
				.putExtra("title", "Calls"));
		// ActivityUtils: a card's web page.
		callerIntents.put(EdoWebActivity.class.getName(), new Intent().putExtra("url", EdoEnvironment.getWebAppUrl()));
		// AppEventReciver: the rating prompt.
		callerIntents.put(EmptyActivity.class.getName(), new Intent().putExtra(AppEventReciver.ACTION_TYPE,
				AppEventReciver.ACTION_RATING));
		// PermissionManager.connect: the permissions a recipe asks for.
		callerIntents.put(PermissionsRequestActivity.class.getName(), new Intent().putStringArrayListExtra("permissions",
				new ArrayList<>(Arrays.asList(android.Manifest.permission.READ_CONTACTS))));
		// DuplicateContactActivity and SmartMergeStep1Activity: the raw contacts to merge.
		callerIntents.put(SmartMergeStep2Activity.class.getName(), new Intent().putStringArrayListExtra("rawIds",
				new ArrayList<>(Arrays.asList("1", "2"))));
		// SocialAuthFacebook: the sign-in scope.
		callerIntents.put(FbAuthActivity.class.getName(), new Intent().putExtra("permissions", "email"));
	}

	private static Intent intentFor(ComponentInfo info) {
		Intent intent = callerIntents.containsKey(info.name) ? new Intent(callerIntents.get(info.name)) : new Intent();
		return intent.setComponent(new ComponentName(info.packageName, info.name));
	}

	private static String failure(ComponentInfo info, Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		String trace = out.toString();
		return info.name + ": " + trace.substring(0, Math.min(trace.length(), 1500)) + "\n";
	}

	/** Screens that are only a dialog (a prompt, a picker's sheet) show it over no layout of their own. */
	private static boolean showsDialog(Activity screen) {
		if (screen instanceof FragmentActivity) {
			for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
				if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
						&& ((DialogFragment) f).getDialog().isShowing()) {
					return true;
				}
			}
		}
		return false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyActivityOpensWithItsLayout() throws Exception {
		List<String> failed = new ArrayList<>();
		for (ComponentInfo info : declared().activities) {
			try {
				Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
						intentFor(info)).setup().get();
				idle();
				ViewGroup content = screen.findViewById(android.R.id.content);
				assertTrue(info.name + " shows no layout", screen.isFinishing() || NO_LAYOUT.equals(info.name)
						|| content.getChildCount() > 0 || showsDialog(screen));
			} catch (Throwable t) {
				failed.add(failure(info, t));
			}
		}
		assertTrue(failed.size() + " screens failed:\n" + String.join("\n", failed), failed.isEmpty());
	}

	@Test
	public void everyServiceStarts() throws Exception {
		List<String> failed = new ArrayList<>();
		for (ComponentInfo info : declared().services) {
			try {
				Intent intent = new Intent().setComponent(new ComponentName(info.packageName, info.name));
				Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create()
						.startCommand(0, 1);
				idle();
			} catch (Throwable t) {
				failed.add(failure(info, t));
			}
		}
		assertTrue(failed.size() + " services failed:\n" + String.join("\n", failed), failed.isEmpty());
	}

	@Test
	public void everyReceiverTakesAPlainIntent() throws Exception {
		List<String> failed = new ArrayList<>();
		for (ComponentInfo info : declared().receivers) {
			try {
				BroadcastReceiver receiver = Class.forName(info.name).asSubclass(BroadcastReceiver.class)
						.getDeclaredConstructor().newInstance();
				receiver.onReceive(EdoTestHelper.app(),
						new Intent().setComponent(new ComponentName(info.packageName, info.name)));
				idle();
			} catch (Throwable t) {
				failed.add(failure(info, t));
			}
		}
		assertTrue(failed.size() + " receivers failed:\n" + String.join("\n", failed), failed.isEmpty());
	}
}
