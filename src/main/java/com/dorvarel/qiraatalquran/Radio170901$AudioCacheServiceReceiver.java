package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache broadcasts and drops them; nothing on this screen reacts.
 */
public class Radio170901$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170901 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }
}
