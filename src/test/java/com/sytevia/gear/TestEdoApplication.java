package com.sytevia.gear;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sytevia.account.UserManager;
import com.sytevia.op.EdoLoadAppHelper;
import com.sytevia.stubserver.EdoStubServer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The app as Robolectric hosts it: the real EdoApplication, with the two things a device gives it
 * that Robolectric doesn't: the replacement backend server (started before the app, its address
 * in the "edo.server.url" setting), and services of this app that are really created, bound and
 * started (one instance per service class, as on a device).
 */
public class TestEdoApplication extends EdoApplication {

	private static EdoStubServer server;
	private final Map<Class<?>, Service> services = new HashMap<>();

	public static synchronized EdoStubServer server() {
		if (server == null) {
			try {
				server = EdoStubServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("edo.server.url", "http://localhost:" + server.getPort());
		}
		return server;
	}

	@Override
	public void onCreate() {
		server();
		// A new start, as a new process would be: a load an earlier test left unanswered (its discovery holds the
		// callback weakly) does not keep this one's loads from running; the earlier test's user (whose token went
		// with its preferences) and data service (its load may still be marked running, which would skip this
		// test's log-in load) are not this app's.
		ReflectionHelpers.setStaticField(EdoLoadAppHelper.class, "loading", false);
		ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
		dataService = null;
		super.onCreate();
	}

	/** The running instance of one of this app's services, created on first use. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Service> T service(Class<T> cls) {
		T service = (T) services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls, new Intent(this, cls)).create().get();
			services.put(cls, service);
		}
		return service;
	}

	private Class<? extends Service> ownService(Intent intent) {
		if (intent.getComponent() == null || !getPackageName().equals(intent.getComponent().getPackageName())) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
		final Class<? extends Service> cls = ownService(intent);
		if (cls == null) {
			return super.bindService(intent, conn, flags);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				IBinder binder = service(cls).onBind(intent);
				conn.onServiceConnected(intent.getComponent(), binder);
			}
		});
		return true;
	}

	@Override
	public ComponentName startService(final Intent intent) {
		final Class<? extends Service> cls = ownService(intent);
		if (cls == null) {
			return super.startService(intent);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				service(cls).onStartCommand(intent, 0, 1);
			}
		});
		return intent.getComponent();
	}
}
