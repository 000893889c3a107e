/*
 * Tracks the audio cache service for Radio170892. On connect it stores the service, sets
 * serviceBound and requests the cache file named for this activity; on disconnect it clears
 * serviceBound and the service reference.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioTwoCacheConnection implements ServiceConnection
{
	final Radio170892 radio;
	
	RadioTwoCacheConnection(Radio170892 radio)
	{
		super();
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// Both casts assume a ServiceBinder whose service is an AudioCacheService; any other
		// binder fails with ClassCastException.
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.serviceBound = true;
		
		radio.audioCacheService.requestCache("Radio170892_cache.dat");
		Radio170892.defaultRepeatMode();
	}

	public final void onServiceDisconnected(ComponentName arg0)
	{
		radio.serviceBound = false;
		// Clearing the reference keeps later code from calling a service that has gone away.
		radio.audioCacheService = null;
		Radio170892.defaultRepeatMode();
	}
}
