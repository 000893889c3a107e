/*
 * Tracks the activity's link to the audio cache service. Connecting stores the service, marks it
 * bound and requests the activity's cache file. Disconnecting clears the bound flag and notifies
 * the activity.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170910 implements ServiceConnection {
    final Radio170910 radio;

    CacheServiceConnection170910(Radio170910 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Throws ClassCastException unless the binder is a ServiceBinder for an AudioCacheService.
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.radio.audioCacheBound = true;
        this.radio.audioCacheService.requestCache("Radio170910_cache.dat");
        Radio170910.getRepeatModeValue();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.radio.audioCacheBound = false;
        Radio170910.onCacheDisconnected(this.radio);
        Radio170910.getRepeatModeValue();
    }
}
