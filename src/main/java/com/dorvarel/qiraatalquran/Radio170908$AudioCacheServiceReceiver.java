/*
 * Broadcast receiver that holds a Radio170908 reference in owner; onReceive copies that reference
 * into a local and does nothing else.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170908$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170908 owner;

    // BroadcastReceiver methods
    @Override
    public void onReceive(Context context, Intent intent) {
        Radio170908 activity = owner;
    }
}
