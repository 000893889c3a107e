package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Called when connecting to AudioCacheService.
 */
final class CacheServiceConnection170903 implements ServiceConnection
{
	final Radio170903 radio;
	
	CacheServiceConnection170903(Radio170903 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
										 IBinder service)
	{
		// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
		radio.audioCacheService =
			(AudioCacheService) ((ServiceBinder) service).getService();
		// In this activity, serviceBound tracks the cache service; the audio service uses bound.
		// The cache file name is distinct from Radio170902's.
		radio.serviceBound = true;
		// Load the cache file
		radio.audioCacheService.requestCache("Radio170903_cache.dat");
		Radio170903.getSavedPlaybackMode();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// The flag is cleared before the reference is dropped, so code that checks the flag first
		// stops using the service.
		radio.serviceBound = false;
		// Set cache service reference to null
		radio.audioCacheService = null;
		Radio170903.getSavedPlaybackMode();
	}
}
