/*
 * Handles binding to the audio cache service for a Radio170904. On connect it casts the binder to
 * ServiceBinder, stores the AudioCacheService, sets serviceReady and requests the cache file. On
 * disconnect it clears serviceReady and the service reference.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170904 implements ServiceConnection
{
	final Radio170904 radio;
	
	CacheServiceConnection170904(Radio170904 radio)
	{
		this.radio = radio;
	}
	
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
    	radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
    	radio.serviceReady = true;
    	radio.audioCacheService.requestCache("Radio170904_cache.dat");
    	Radio170904.getTimeOut();
    	return;
    }
    
    
    public final void onServiceDisconnected(ComponentName name)
    {
    	radio.serviceReady = false;
    	radio.audioCacheService = null;
    	Radio170904.getTimeOut();
    	return;
    }


}
