/*
 * Catches the ringtone service's success and error broadcasts for the radio screen, which
 * registers it in onStart and unregisters it in onStop; both recognised actions lead to empty
 * branches.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170901$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio170901 activity;

    public Radio170901$SetRingtoneReceiver(final Radio170901 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
