/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts for a Radio170908 activity,
 * which registers it in onStart and unregisters it in onStop; it matches both actions and changes
 * nothing for either.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170908$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio170908 owner;

    public Radio170908$SetRingtoneReceiver(final Radio170908 activity) {
        owner = activity;
    }

    // BroadcastReceiver method(s)
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
