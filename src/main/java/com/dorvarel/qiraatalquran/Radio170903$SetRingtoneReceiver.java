package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles broadcast intents from the set ringtone service.
 */
public class Radio170903$SetRingtoneReceiver
    extends BroadcastReceiver
{
    /**
     * Activity that receives the broadcasts.
     */
    final Radio170903 activity;

    public Radio170903$SetRingtoneReceiver(
        Radio170903 inActivity
        )
    {
        activity = inActivity;
    }

    @Override
    public void onReceive(
        Context context,
        Intent intent
        )
    {
        // Both the success and the error broadcasts are received, and neither changes anything on
        // screen.
        final String action = intent.getAction();

        // If this message indicates the ringtone was set.
        if ( "com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(
            action
            ) )
        {
        }

        else if ( "com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(
            action
            ) )
        {
        }
    }
}
