package com.dorvarel.qiraatalquran;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {

	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
