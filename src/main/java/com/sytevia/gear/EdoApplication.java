/*
 * Boots the app's process-wide services and keeps shared state that the rest of the app reads
 * through static calls. init runs from onCreate: it sets up the libraries, then binds
 * EdoDataService and EdoDataServiceB. Their connections arrive later and fill dataService and
 * providerService. Callers get the data service either through a callback, queued under
 * dataServiceLock until the service connects, or by polling for up to five seconds. foreground and
 * background track tagged visible screens to start and end reporting sessions. shutdown undoes the
 * bindings and kills the process; these calls need init to have run first.
 */
package com.sytevia.gear;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.util.SparseArray;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.notification.EdoNotification;
import com.sytevia.op.EdoGetAdvertisingID;
import com.sytevia.schedule.EdoScheduledHelper;
import com.sytevia.serviceb.EdoDataServiceB;
import com.sytevia.serviceb.IEdoDataServiceB;
import com.sytevia.serviceb.IEdoServiceBCallback;
import com.sytevia.services.EdoDataService;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.webengine40.EdoWebdoEngine;
import com.facebook.Settings;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class EdoApplication extends Application {
	public static final String TAG = EdoApplication.class.getSimpleName();
	/**
	 * Set by init from the manifest's debuggable flag and passed on to EdoLog.
	 */
	public static boolean DEBUG;
	/**
	 * Keyed by tag.hashCode() with the tag as value; created in init, so foreground and background
	 * must not run before it.
	 */
	static SparseArray<String> foregroundTags;

	/**
	 * Volatile so other threads see the flag once onServiceConnected sets it.
	 */
	public volatile static boolean STARTED = false;
	public static HashMap<String, Object> globalData;
	/**
	 * Null until the service connects, and again after the system kills it.
	 */
	static IEdoDataService dataService;
	static final Object dataServiceLock = new Object();
	public static long startDate;
	/**
	 * Weak references, so a queued callback does not keep its owner alive; a collected entry is
	 * skipped when the queue drains.
	 */
	static ArrayList<WeakReference<IEdoDataCallback>> pendingDataCallbacks;

	private static final IEdoDataCallback shutdownCallback = new IEdoDataCallback() {

		@Override
		public void callback(int result, Object data) {
			EdoLog.d(TAG, "shutdown after storeData");
			try {
				// Shuts down only when EdoAppHelper.exiting is 1; any other value leaves the
				// process running.
				if (EdoAppHelper.exiting == 1) {
					EdoApplication.shutdown();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	static ServiceConnection dataServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			EdoLog.e(TAG, "service is killed by system");
			// With dataService null again, later getDataService callers queue or poll until a
			// reconnect.
			dataService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Holds the same lock as getDataService, so a callback is either queued before this
			// drain or finds dataService already set.
			synchronized (dataServiceLock) {
				if (service instanceof IEdoDataService) {
					dataService = (IEdoDataService) service;
					Log.i(TAG, "TaskPalService Ready");

					if (pendingDataCallbacks != null) {
						for (WeakReference<IEdoDataCallback> callback : pendingDataCallbacks) {
							IEdoDataCallback c = callback.get();
							if (c != null) {
								// Queued callbacks run inline on the connection thread with result
								// code 0, unlike the fast path, which posts them.
								c.callback(0, dataService);
							}
						}
						// Cleared so each queued callback fires once.
						pendingDataCallbacks.clear();
					}
				} else {

					EdoLog.e(TAG, "arg1 is NOT an instanceof IEdoDataService");
				}

				// Set even when the binder had the wrong type, so STARTED alone does not prove
				// dataService is usable.
				STARTED = true;
			}

		}

	};
	private static IEdoDataServiceB providerService = null;
	private static boolean providerBound = false;
	/**
	 * Only logs the task id of each message from service B.
	 */
	private static IEdoServiceBCallback providerCallback = new IEdoServiceBCallback() {

		@Override
		public void callback(int sid, int code, String task_id, Object obj) {

			EdoLog.d(TAG, "get a message: " + task_id);
		}

	};
	private static ServiceConnection providerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast relies on EdoDataServiceB running in this process, so the binder is its
			// LocalBinder.
			providerService = ((EdoDataServiceB.LocalBinder) service)
					.getService();
			// Registers providerCallback with code 0 as soon as the service is attached.
			providerService.listen(providerCallback, 0);
			providerBound = true;

			Log.i(TAG, "Service attached to " + className.getClassName());
		}

		public void onServiceDisconnected(ComponentName className) {
			providerService = null;
			providerBound = false;
		}
	};
	/**
	 * An empty string means no task detail is on screen; isOnTaskDetail compares against it.
	 */
	private static String taskIdOnView = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before init so that classes from secondary dex files can load during the init
		// calls.
		MultiDex.install(this);
		Log.i(TAG, "Start taskpal!!!");
		init(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops AQuery's cached bitmaps to give memory back.
		BitmapAjaxCallback.clearCache();
		Log.w(TAG, "on low memory!!!");
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "Stop taskpal!!!");
	}

	/**
	 * Complete initialization
	 */
	public static void init(final Application ctx) {
		// Seconds since the epoch, not milliseconds.
		startDate = System.currentTimeMillis() / 1000;
		foregroundTags = new SparseArray<String>();
		globalData = new HashMap<String, Object>();
		AQUtility.setContext(ctx);
		// AQuery requests send the platform's http.agent string as their user agent.
		AjaxCallback.setAgent(System.getProperties().getProperty("http.agent"));

		if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			DEBUG = true;
		} else {
			DEBUG = false;
		}
		EdoLog.setDebug(DEBUG);
		initFacebook();
		EdoReporting.init(ctx);
		EdoLocationManager.init(ctx);
		EdoAppHelper.init();

		EdoWebdoEngine.init(ctx);

		EdoUtilities.init(ctx);

		registerGcm(ctx);
		new EdoGetAdvertisingID(ctx, null).execute();

		EdoReporting.checkAndReportCrashes(ctx);

		Log.i(TAG, "Bind TaskPalService");

		// BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
		// dataServiceConnection, so dataService is still null when init returns.
		ctx.bindService(new Intent(ctx, EdoDataService.class),
				dataServiceConnection, BIND_AUTO_CREATE);
		EdoScheduledHelper
				.init(ctx);

		// init service B
		bindProviderService(ctx);
	}

	/**
	 * Clean up all component before shutdown
	 */
	public static final void shutdown() {
		// Uses the context stored by init; calling shutdown before init has nothing to clean up
		// with.
		Context ctx = AQUtility.getContext();
		// A failure in any cleanup step is logged and skips the rest of this block, but the
		// process is still killed.
		try {
			EdoNotification.cancel(ctx);
			deleteWebViewCookies(ctx);
			EdoReporting.flushMixpanel();
			EdoReporting.logEndSession(ctx);

			ctx.unbindService(dataServiceConnection);
			ctx.stopService(new Intent(ctx, EdoDataService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so the provider is unbound even if the earlier cleanup threw.
		unbindProviderService(ctx);
		// Exit
		Log.i(TAG, "Goodbye TaskPal!!!");
		// Kills the process outright; System.exit follows as a second exit path.
		Process.killProcess(Process.myPid());
		System.exit(0);

	}

	/**
	 * Hands the data service to the callback; if it is not connected yet, the
	 * callback is kept until the service connects
	 */
	public static final void getDataService(final IEdoDataCallback callback) {
		// Delivers the service with result code 0; it is posted through AQUtility, so the callback
		// runs later, not during this call.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				callback.callback(0, dataService);
			}

		};
		if (dataService != null) {
			AQUtility.post(runnable);
		} else {
			// It's null, add to callbacks
			synchronized (dataServiceLock) {

				// Checked again under the lock: the service may connect between the first check
				// and acquiring the lock, and a callback queued after the drain would never fire.
				if (dataService == null) {
					if (pendingDataCallbacks == null) {
						pendingDataCallbacks = new ArrayList<WeakReference<IEdoDataCallback>>();
					}
					// Only a weak reference is kept, so the caller must hold the callback strongly
					// until it fires or it may be dropped silently.
					pendingDataCallbacks.add(new WeakReference(callback));
				} else {
					AQUtility.post(runnable);
				}
			}

		}
	}

	/**
	 * get IEdoDataService, waiting up to 5000 ms for it to connect
	 * 
	 * @return null or dataService
	 */
	public static final IEdoDataService getDataService() {
		// Blocks the calling thread, polling every 50 ms for at most 5000 / 50 = 100 rounds;
		// connection callbacks arrive on the main thread, so call this off it.
		if (dataService == null) {
			int i = 5000;
			do {
				try {
					EdoLog.i(TAG, "dataService is null. waiting 50ms");
					Thread.sleep(50);
					i -= 50;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (i > 0 && dataService == null);
		}

		// Still null if the service did not connect within about five seconds.
		return dataService;
	}

	/**
	 * Marks the tagged screen as shown; starts a session when it is the first
	 * one
	 */
	public static final void foreground(Context ctx, String tag) {
		// The first tag to open starts a reporting session.
		if (foregroundTags.size() == 0) {
			EdoLog.w(TAG, "foreground");

			EdoReporting.logStartSession(ctx);
		}
		EdoLog.v(TAG, "open:" + tag);
		// Re-opening the same tag keeps one entry; tags with equal hash codes share one slot.
		foregroundTags.put(tag.hashCode(), tag);
	}

	/**
	 * Marks the tagged screen as hidden; ends the session when none is left
	 */
	public static final void background(Context ctx, String tag) {
		EdoLog.v(TAG, "close:" + tag);
		try {

			// Removing an absent tag changes nothing, yet with the set already empty it logs the
			// session end again.
			foregroundTags.remove(tag.hashCode());
			if (foregroundTags.size() == 0) {
				EdoLog.w(TAG, "background");
				EdoReporting.logEndSession(ctx);

			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Get foreground activity name(ActivityName). Return maybe NULL. Need to
	 * handle NULL checking at application level
	 * 
	 * @return Activity Name
	 */
	public static final String forgeground() {

		// SparseArray keeps keys sorted, so valueAt(0) is the tag with the smallest hash code, not
		// the most recently opened one.
		return foregroundTags.size() > 0 ? foregroundTags.valueAt(0) : null;

	}

	/**
	 * Whether is foreground
	 */
	public static final boolean isForeground() {
		return forgeground() != null;
	}

	/**
	 * Removes the Chromium WebView cookie databases from the app's database folder; missing files
	 * are skipped and the delete result is ignored.
	 */
	private static void deleteWebViewCookies(Context ctx) {
		String path = ctx.getDatabasePath("webviewCookiesChromium.db")
				.getPath();
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

		path = ctx.getDatabasePath("webviewCookiesChromiumPrivate.db")
				.getPath();
		f = new File(path);
		if (f.exists()) {
			f.delete();
		}

	}

	private static void registerGcm(final Context ctx) {
		try {

			// These throw when the device or manifest cannot use GCM; the catch then skips
			// registration.
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);
			// An empty id means not registered yet; register works asynchronously and reports back
			// through GCMIntentService.
			String regId = GCMRegistrar.getRegistrationId(ctx);
			if (regId.equals("")) {
				EdoLog.d(TAG, "Registering GCM (push notification)");
				GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
			} else {
				EdoLog.v(TAG, "Already registered " + regId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	public static IEdoDataServiceB getProviderService() {
		return providerService;
	}

	static void bindProviderService(Context context) {
		Log.i(TAG, "doBindServiceToConsumerService");
		// True as soon as the bind request is accepted, before the connection arrives.
		providerBound = context.bindService(new Intent(context,
				EdoDataServiceB.class), providerConnection,
				Context.BIND_AUTO_CREATE);
	}

	static void unbindProviderService(Context context) {
		// Guarded because unbinding a connection that was never bound throws
		// IllegalArgumentException.
		if (providerBound) {
			context.unbindService(providerConnection);
			providerBound = false;
		}
	}

	public static final void setTaskIdOnView(String taskId) {
		taskIdOnView = taskId;
	}

	public static final void resetTaskIdOnView() {
		taskIdOnView = "";
	}

	public static final boolean isOnTaskDetail(String task) {
		// A null task gives false; after resetTaskIdOnView, isOnTaskDetail("") is true.
		return taskIdOnView.equals(task);
	}

	private static void initFacebook() {
		// Takes the Facebook app id from EdoEnvironment before any Facebook SDK use.
		Settings.setApplicationId(EdoEnvironment.getFBAppId());
	}
}
