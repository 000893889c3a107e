/*
 * Broadcast receiver whose every intent only queries the player's constant audio-cache setting,
 * leaving the screen and its state unchanged.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170894$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170894 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio170894.usesAudioCache();
    }
}
