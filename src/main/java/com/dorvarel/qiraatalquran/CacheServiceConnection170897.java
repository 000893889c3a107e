package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * cacheLoadNeeded follows the cache service connection: true on connect, false on disconnect.
 */
final class CacheServiceConnection170897 implements ServiceConnection
{
   final Radio170897 radio;
   
   CacheServiceConnection170897(final Radio170897 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void onServiceConnected(final ComponentName className, final IBinder service)
   {
      radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
      radio.cacheLoadNeeded = true;
      
      // The cache file name carries this activity's class name, so each activity uses its own
      // cache file.
      radio.cacheService.requestCache("Radio170897_cache.dat");
      Radio170897.getSavedRepeatMode();
   }
   
   @Override
   public final void onServiceDisconnected(final ComponentName className)
   {
      radio.cacheLoadNeeded = false;
      
      // The flag drops before the cache service is dropped.
      radio.cacheService = null;
      Radio170897.getSavedRepeatMode();
   }
}
