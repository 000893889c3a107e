package com.dorvarel.qiraatalquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, which records started and bound services
 * but runs none: this creates the app's services, hands a bound client the service's own binder,
 * and delivers every started intent to its service's onStartCommand.
 */
final class ServiceHost {

	private final Application app;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	ServiceHost(Application app) {
		this.app = app;
	}

	/**
	 * Creates the service and makes bindService hand out its binder: to a bind with one of the
	 * given actions, or to every other bind when no action is given.
	 */
	<T extends Service> T bindable(Class<T> type, String... actions) {
		T service = type.cast(service(type.getName()));
		ComponentName name = new ComponentName(app, type);
		IBinder binder = service.onBind(new Intent().setComponent(name));
		if (actions.length == 0)
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		for (String action : actions)
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action).setComponent(name), name, binder);
		return service;
	}

	private Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
						.create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/**
	 * Delivers the started intents and runs the main looper until nothing new is started or
	 * posted for a while, or the time is up; services' own threads go on meanwhile.
	 */
	void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			boolean busy = false;
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				busy = true;
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
