/*
 * Ties the activity to the audio cache service. On connect it stores the service, marks it bound
 * and requests the cache file for this activity. On disconnect it clears the bound flag and then
 * hands the activity to clearCacheState.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
  final Radio170909 activity;

  CacheServiceConnection(Radio170909 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
    this.activity.cacheServiceBound = true;
    // The request runs right after the assignment above, so it needs the service the binder
    // returned to be non-null.
    this.activity.audioCacheService.requestCache("Radio170909_cache.dat");
    Radio170909.getRepeatMode();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.cacheServiceBound = false;
    // The bound flag is cleared before clearCacheState runs, so that code sees the service as
    // already unbound.
    Radio170909.clearCacheState(this.activity);
    Radio170909.getRepeatMode();
  }
}
