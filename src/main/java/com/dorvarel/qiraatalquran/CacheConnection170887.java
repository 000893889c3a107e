/*
 * Binds the second radio screen to the audio cache service. On connect it stores the service,
 * marks it bound and requests this screen's own cache file; on disconnect it clears the flag and
 * the cache state.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection170887 implements ServiceConnection {
	CacheConnection170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName component, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts throw
		// ClassCastException.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.serviceBound = true;
		radio.audioCacheService.requestCache("Radio170887_cache.dat");
		Radio170887.getPlayMode();
		return;
	}

	@Override
	public final void onServiceDisconnected(ComponentName component) {
		radio.serviceBound = false;
		Radio170887.clearCacheState(radio);
		Radio170887.getPlayMode();
		return;
	}

	final Radio170887 radio;
}
