package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the AudioCacheService. The broadcasts
 * are currently ignored.
 */
public class Radio170903$AudioCacheServiceReceiver
    extends BroadcastReceiver
{
    /**
     * Activity that receives the broadcast.
     */
    Radio170903 activity;

    /**
     * Every action is ignored. Nothing on the activity is changed by this receiver.
     */
    @Override
    public void onReceive(
        Context context,
        Intent intent
        )
    {
        Radio170903 oldActivity = activity;
    }
}
