/*
 * Broadcast receiver whose onReceive only calls the static Radio170892.isCacheLogging, which
 * returns false, and discards the result.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170892$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170892 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio170892.isCacheLogging();
    }
}
