/*
 * Keeps a Radio170908 screen's audioCacheService field and its serviceAvailable flag in step with
 * the cache service binding.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170908 implements ServiceConnection {
  final Radio170908 activity;

  CacheServiceConnection170908(Radio170908 aThis) {
    this.activity = aThis;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
    this.activity.serviceAvailable = true;
    // Requests the cache stored under a file name that carries this screen's name.
    this.activity.audioCacheService.requestCache("Radio170908_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // The flag is cleared before the field is nulled, the reverse of the connect order.
    this.activity.serviceAvailable = false;
    this.activity.audioCacheService = null;
  }
}
