/*
 * Connects Radio170891 to the audio cache service. On connect it stores the service, sets
 * mAutoPlayPending and requests this activity's cache file; on disconnect it clears both.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioOneCacheConnection implements ServiceConnection
{
	final Radio170891 radio;
	
	RadioOneCacheConnection(Radio170891 radio)
	{
		super();
		this.radio = radio;
	}

	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw
		// ClassCastException.
		radio.mAudioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.mAutoPlayPending = true;
		
		// The service is stored before requestCache, so the field is already set when the request
		// is made.
		radio.mAudioCacheService.requestCache("Radio170891_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName arg0)
	{
		radio.mAutoPlayPending = false;
		radio.mAudioCacheService = null;
	}
}
