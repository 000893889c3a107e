/*
 * Binds the radio screen to the audio cache service. On connect it stores the service, enables
 * interaction and requests the screen's cache file; on disconnect it disables interaction and
 * clears the cache state.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {
	CacheConnection(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void onServiceConnected(ComponentName component, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
		// ClassCastException.
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		radio.canInteract = true;
		radio.audioCacheService.requestCache("Radio170886_cache.dat");
		Radio170886.getPlayMode();
		return;
	}

	@Override
	public final void onServiceDisconnected(ComponentName component) {
		radio.canInteract = false;
		Radio170886.clearCacheState(radio);
		Radio170886.getPlayMode();
		return;
	}

	final Radio170886 radio;
}
