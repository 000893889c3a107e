package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for the cache service.
 */
final class CacheServiceConnection170894 implements ServiceConnection {
    final Radio170894 radio;

    CacheServiceConnection170894(final Radio170894 radio) {
        this.radio = radio;
    }

    /**
     * The cast assumes a ServiceBinder; the cache is requested as soon as the binding exists.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.scrollToTrack = true;
        radio.audioCacheService.requestCache("Radio170894_cache.dat");
        Radio170894.getRepeatMode();
    }

    /**
     * Sync is stopped with the flag so it no longer works against the lost service; the reference
     * is dropped.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.scrollToTrack = false;
        radio.audioCacheService = null;
        Radio170894.getRepeatMode();
    }
}
