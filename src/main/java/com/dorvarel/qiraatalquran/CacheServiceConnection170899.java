/*
 * Binds the cache service for a Radio170899 screen. On connect it stores the service, sets
 * playbackStarted and requests Radio170899_cache.dat; on disconnect it clears the flag and then
 * the service reference, so playbackStarted follows the binding.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170899 implements ServiceConnection
{
   final Radio170899 radio;
   
   CacheServiceConnection170899(final Radio170899 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void onServiceConnected(final ComponentName className, final IBinder service)
   {
      radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
      radio.playbackStarted = true;
      
      radio.cacheService.requestCache("Radio170899_cache.dat");
      Radio170899.getSavedRepeatMode();
   }
   
   @Override
   public final void onServiceDisconnected(final ComponentName className)
   {
      radio.playbackStarted = false;
      
      radio.cacheService = null;
      Radio170899.getSavedRepeatMode();
   }
}
