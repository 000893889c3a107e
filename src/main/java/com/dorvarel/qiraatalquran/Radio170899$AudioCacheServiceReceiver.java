package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; onReceive takes no action, so every delivered intent is
 * dropped.
 */
public class Radio170899$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170899 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling here
    } // onReceive	    
}
