package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for the cache service.
 */
final class CacheServiceConnection170895 implements ServiceConnection {
    final Radio170895 radio;

    CacheServiceConnection170895(final Radio170895 radio) {
        this.radio = radio;
    }

    /**
     * The cast assumes a ServiceBinder; the cache is requested as soon as the binding exists.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.pendingStart = true;
        radio.audioCacheService.requestCache("Radio170895_cache.dat");
        Radio170895.getRepeatMode();
    }

    /**
     * The flag and the reference are dropped so nothing works against the lost service.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.pendingStart = false;
        radio.audioCacheService = null;
        Radio170895.getRepeatMode();
    }
}
