package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioOneCacheConnection implements ServiceConnection
{
	final RadioOne radio;
	
	RadioOneCacheConnection(RadioOne radio)
	{
		super();
		this.radio = radio;
	}

	/**
	 * Stores the cache service and loads this activity's cache file. RadioTwo requests a different
	 * file name.
	 */
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		radio.cacheBound = true;
		
		radio.audioCacheService.requestCache("Radio170891_cache.dat");
		RadioOne.getPlayMode();
	}

	/**
	 * On disconnect the bound flag is cleared and the cached state is dropped.
	 */
	public final void onServiceDisconnected(ComponentName arg0)
	{
		radio.cacheBound = false;
		radio.clearCacheState();
		RadioOne.getPlayMode();
	}
}
