package com.dorvarel.qiraatalquran;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Binds the audio cache service and loads the activity's cache file.

final class CacheServiceConnection170890 implements ServiceConnection
{
    CacheServiceConnection170890(Radio170890 radio2)
    {
        radio = radio2;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        // playerReady is raised here before the cache file is requested, and cleared on
        // disconnect.
        radio.playerReady = true;
        // Requests the cache stored under this activity's fixed file name.
        radio.audioCacheService.requestCache("Radio170890_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        // The flag is cleared and the service reference dropped.
        radio.playerReady = false;
        radio.audioCacheService = null;
    }

    final Radio170890 radio;
}
