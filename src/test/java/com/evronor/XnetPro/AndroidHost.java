/*
 * Keeps an app's services, background work and loopers moving on the single test thread. The
 * constructor must run before the code under test. It clears the support library's broadcast
 * manager, tells ShadowMediaPlayer how long each source lasts, and routes AsyncTask work into
 * backgroundTasks instead of threads. service keeps one instance per class name, which deliver and
 * bindable share, and deliver numbers each start with the running startId. run then pumps the main
 * looper, started-service intents, queued tasks and the other loopers in rounds, until a whole
 * round finds nothing to do.
 */
package com.evronor.XnetPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * The Android system's part, which Robolectric leaves to its user: it creates and starts the
 * service that each started-service intent names (one instance per class), hands the binder of a
 * bound service to the connections, runs AsyncTasks and idles the main and the services' loopers.
 * MediaPlayer's shadow is the device: every data source it is given is registered, a web stream
 * without a file name as endless, a file as FILE_DURATION_MS long. Activities get Android's own
 * managed dialogs (showDialog prepares each time, removeDialog dismisses) through
 * ShadowManagedDialogActivity, registered in robolectric.properties.
 * Used by the tests and by the start example.
 */
public final class AndroidHost {
	/**
	 * Tests idle the main looper just past this length to reach the end of a file track.
	 */
	static final int FILE_DURATION_MS = 180000;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name because deliver only has the intent's component class name to go on.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * AsyncTask bodies queue here and run synchronously on the test thread during run.
	 */
	private final Queue<Runnable> backgroundTasks = new ArrayDeque<>();
	/**
	 * Pre-incremented for each delivery, so start ids begin at 1 and keep rising across all
	 * services.
	 */
	private int startId;

	public AndroidHost() {
		// Each test's app gets its own local broadcasts: the support library keeps one manager.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String source = ReflectionHelpers.getField(dataSource, "dataSource");
			boolean stream = source.startsWith("http") && !source.matches(".*/[^/]+\\.[A-Za-z0-9]+$");
			return new ShadowMediaPlayer.MediaInfo(stream ? Integer.MAX_VALUE : FILE_DURATION_MS, 0);
		});
		ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
	}

	/** The running instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			// create runs onCreate once; every later call returns this same instance.
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T) service;
	}

	/** Lets bindService connect to the running instance of the service class. */
	public <T extends Service> T bindable(Class<T> serviceClass) {
		T service = service(serviceClass);
		Intent intent = new Intent(app, serviceClass);
		// The binder from onBind is registered for this component, so call this before the code
		// under test calls bindService.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, serviceClass), service.onBind(intent));
		return service;
	}

	/** Runs until nothing is left to do: started services, background tasks, loopers. */
	public void run() {
		// Work done in one step can queue work for another, so rounds repeat; the limit of 200
		// rounds bounds work that keeps requeueing itself.
		for (int round = 0; round < 200; round++) {
			boolean busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				deliver(intent);
			}
			Runnable task;
			while ((task = backgroundTasks.poll()) != null) {
				busy = true;
				task.run();
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					busy = true;
					shadowOf(looper).idle();
				}
			}
			// The main looper is checked again because tasks and other loopers may have posted to
			// it after it was idled.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

	/** Hands a started-service intent to its service, as the system does. */
	public void deliver(Intent intent) {
		try {
			// Only explicit intents are handled: the component must be set and must name a Service
			// subclass, otherwise asSubclass throws ClassCastException.
			Class<? extends Service> serviceClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(serviceClass).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("no such service: " + intent.getComponent(), e);
		}
	}
}
