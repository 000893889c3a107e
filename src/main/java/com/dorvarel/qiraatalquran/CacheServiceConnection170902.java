package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Called when connecting to AudioCacheService.
 */
final class CacheServiceConnection170902 implements ServiceConnection
{
	final Radio170902 radio;
	
	CacheServiceConnection170902(Radio170902 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		// Set cache service reference
		radio.audioCacheService =
			(AudioCacheService) ((ServiceBinder) service).getService();
		// The flag is set before the cache file is requested. The file name is per activity and
		// distinct from Radio170903's.
		radio.audioCacheAvailable = true;
		// Load the cache file
		radio.audioCacheService.requestCache("Radio170902_cache.dat");
		Radio170902.getSavedPlaybackMode();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// The flag is cleared before the reference is dropped, so code that checks the flag first
		// stops using the service.
		radio.audioCacheAvailable = false;
		// Set cache service reference to null
		Radio170902.clearCacheReference(radio);
		Radio170902.getSavedPlaybackMode();
	}
}
