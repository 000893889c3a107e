/*
 * Keeps the activity's link to the audio cache service. On connect it stores the service, sets
 * cacheBound and requests this activity's cache file. On disconnect it clears both the flag and
 * the service reference.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170896 implements ServiceConnection {
  final Radio170896 activity;

  CacheServiceConnection170896(Radio170896 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be a ServiceBinder; any other binder type makes this cast throw
    // ClassCastException.
    this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
    this.activity.cacheBound = true;
    // The cache file name differs from the one CacheServiceConnection requests, so each of the two
    // activities asks for its own file.
    this.activity.audioCacheService.requestCache("Radio170896_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.cacheBound = false;
    // Once the service is lost the activity drops it, so no call reaches a stale service.
    this.activity.audioCacheService = null;
  }
}
