/*
 * Stores the bound AudioCacheService on the Radio170906 screen, sets audioBound and asks for this
 * screen's cache file; a disconnect clears both again.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio170906CacheConnection implements ServiceConnection {
	final Radio170906 radio;

	Radio170906CacheConnection(Radio170906 radio) {
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName comp, IBinder binder) {
		// The cast expects a ServiceBinder; any other binder type throws ClassCastException here.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.audioBound = true;
		radio.audioCacheService.requestCache("Radio170906_cache.dat");
	}
	
	public final void onServiceDisconnected(ComponentName comp) {
		// The bound flag is cleared before the service reference is dropped.
		radio.audioBound = false;
		
		radio.audioCacheService = null;
	}
}
