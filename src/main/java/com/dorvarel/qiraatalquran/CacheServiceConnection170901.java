package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** ServiceConnection handler for AudioCacheService binding. */
final class CacheServiceConnection170901 implements ServiceConnection {
  final Radio170901 radio;

  CacheServiceConnection170901(Radio170901 activity) {
    radio = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    ServiceBinder binder = (ServiceBinder) service;
    radio.audioCacheService = (AudioCacheService) binder.getService();
    // pendingPlayRequest is set before the cache file is requested and cleared again on disconnect.
    radio.pendingPlayRequest = true;
    radio.audioCacheService.requestCache("Radio170901_cache.dat");
    Radio170901.getRepeatMode();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Disconnect also drops the cache service.
    radio.pendingPlayRequest = false;
    radio.audioCacheService = null;
    Radio170901.getRepeatMode();
  }
}
