/*
 * Stores the bound AudioCacheService on the Radio170905 screen, marks it bound and asks it for
 * this screen's cache file; a disconnect clears both again.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio170905CacheConnection implements ServiceConnection {
	final Radio170905 radio;

	Radio170905CacheConnection(Radio170905 radio) {
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName comp, IBinder binder) {
		// The cast expects a ServiceBinder; any other binder type throws ClassCastException here.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.cacheServiceBound = true;
		radio.audioCacheService.requestCache("Radio170905_cache.dat");
	}
	
	public final void onServiceDisconnected(ComponentName comp) {
		// The bound flag is cleared before the service reference is dropped.
		radio.cacheServiceBound = false;
		
		radio.audioCacheService = null;
	}
}
