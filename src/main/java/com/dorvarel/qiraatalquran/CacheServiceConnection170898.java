/*
 * Connects the activity to the audio cache service. When the connection is made, it stores the
 * service, sets the loading flag and requests the cache under a fixed file name. On disconnection
 * it clears the loading flag and resets the cache UI.
 */
package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection170898 implements ServiceConnection {
    final Radio170898 radio;

    CacheServiceConnection170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name,
            IBinder binder) {
        radio.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder)
                .getService());
        radio.isLoading = true;

        // The same file name is requested on every connection, so each reconnect repeats this
        // request.
        radio.audioCacheService.requestCache("Radio170898_cache.dat");

        Radio170898.selectedRingtoneType();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Losing the cache service clears the bound flag and drops the service reference.
        radio.isLoading = false;

        Radio170898.resetCacheUi(radio);
        Radio170898.selectedRingtoneType();
    }
}
