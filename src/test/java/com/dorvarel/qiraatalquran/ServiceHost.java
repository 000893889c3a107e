package com.dorvarel.qiraatalquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric, which records started and bound services
 * but runs none: this creates the app's services, hands a bound client the service's own binder,
 * and delivers every other started intent to its service's onStartCommand.
 */
final class ServiceHost {

	private final Application app;
	private final Map<String, Service> services = new HashMap<String, Service>();
	/** Bind intents, which Robolectric records among the started ones too. */
	private final List<Intent.FilterComparison> bindIntents = new ArrayList<Intent.FilterComparison>();
	private int startId;

	ServiceHost(Application app) {
		this.app = app;
	}

	/**
	 * Creates the service and makes bindService hand out its binder for intents with each of the
	 * given actions (null for none) that name the service.
	 */
	<T extends Service> T bindable(Class<T> type, String... actions) {
		T service = type.cast(service(type.getName()));
		ComponentName name = new ComponentName(app, type);
		for (String action : actions) {
			Intent intent = new Intent(action).setComponent(name);
			bindIntents.add(new Intent.FilterComparison(intent));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
					service.onBind(intent));
		}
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
	 * Delivers the started intents and runs the main looper, its clock moving on by 100 ms a step,
	 * for the given time of that clock; services' own threads go on meanwhile.
	 */
	void run(long millis) {
		for (long step = 0; step < millis; step += 100) {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
				if (!bindIntents.contains(new Intent.FilterComparison(intent)))
					service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
