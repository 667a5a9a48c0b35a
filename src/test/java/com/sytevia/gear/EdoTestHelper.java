package com.sytevia.gear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.stubserver.EdoStubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Waits the way a user waits: the main thread runs while background work and the server answer. */
public final class EdoTestHelper {

	private EdoTestHelper() {
	}

	public static TestEdoApplication app() {
		return (TestEdoApplication) RuntimeEnvironment.getApplication();
	}

	public static EdoStubServer server() {
		return TestEdoApplication.server();
	}

	/** The alarms armed for one of the app's broadcast receivers, earliest first. */
	public static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				found.add(alarm);
			}
		}
		found.sort(null);
		return found;
	}

	/** Runs the main looper until the condition holds; fails after 60 s. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 60000;
		try {
			while (!Boolean.TRUE.equals(condition.call())) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The data service, as EdoApplication.getDataService(callback) hands it over. */
	public static IEdoDataService dataService() {
		final IEdoDataService[] holder = new IEdoDataService[1];
		final IEdoDataCallback callback = new IEdoDataCallback() {
			@Override
			public void callback(int result, Object data) {
				holder[0] = (IEdoDataService) data;
			}
		};
		EdoApplication.getDataService(callback);
		waitFor("the data service", () -> holder[0] != null);
		return holder[0];
	}

	/**
	 * Asks for a local discovery of the type (1 contacts, 2 calendar) until the condition holds: the service skips
	 * one while its local data loads or within 1 s of the last, and runs another beside a running one.
	 */
	public static void discover(int type, String what, Callable<Boolean> found) {
		IEdoDataService service = dataService();
		long[] asked = {0};
		waitFor(what, () -> {
			if (System.currentTimeMillis() - asked[0] > 3000) {
				asked[0] = System.currentTimeMillis();
				service.discoverLocal(type);
			}
			return found.call();
		});
	}

	/**
	 * Runs the app's data load (or joins the running one) and returns its result code. The service keeps
	 * waiting callbacks weakly, so the callback stays referenced here until it is answered.
	 */
	public static int load() {
		final Object[] result = {null};
		final IEdoDataCallback callback = new IEdoDataCallback() {
			@Override
			public void callback(int code, Object data) {
				result[0] = code;
			}
		};
		dataService().loadApplication(0, callback);
		waitFor("the app's data load", () -> result[0] != null && callback != null);
		return (Integer) result[0];
	}

	/**
	 * Starts one of the app's account calls (EdoUserAuthHelper.create or login, EdoSignupHelper.signUp) with the
	 * callback given to call, waits for its answer and fails unless it succeeded; returns {status, token, extras}.
	 */
	public static Object[] answer(String what, Consumer<EdoOpHelperCallback> call) {
		final Object[] reply = new Object[3];
		call.accept((request, status, token, extras) -> {
			reply[1] = token;
			reply[2] = extras;
			reply[0] = status;
		});
		waitFor(what, () -> reply[0] != null);
		assertEquals(0, reply[0]);
		return reply;
	}

	/** The same, its callback first handing the user it names to the data service, as the app's log-in screens do. */
	public static Object[] logIn(String what, boolean refreshDab, Consumer<EdoOpHelperCallback> call) {
		final IEdoDataService service = dataService();
		return answer(what, callback -> call.accept((request, status, token, extras) -> {
			if (status == 0) {
				service.newUserLogedin(extras.get("userName").toString(), token, refreshDab, extras);
			}
			callback.callback(request, status, token, extras);
		}));
	}
}
