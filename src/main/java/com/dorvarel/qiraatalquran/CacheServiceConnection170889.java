/*
 * Stores the AudioCacheService for a Radio170889 screen when the binding connects, sets
 * isCacheServiceBound and requests the screen's cache file. Disconnect clears the flag and the
 * field. Both callbacks end by calling Radio170889.getRepeatMode().
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170889 implements ServiceConnection {
  final Radio170889 activity;

  CacheServiceConnection170889(Radio170889 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The binder is cast to ServiceBinder, so the bound service must hand one back.
    this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
    this.activity.isCacheServiceBound = true;
    this.activity.audioCacheService.requestCache("Radio170889_cache.dat");
    Radio170889.getRepeatMode();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    this.activity.isCacheServiceBound = false;
    this.activity.audioCacheService = null;
    Radio170889.getRepeatMode();
  }
}
