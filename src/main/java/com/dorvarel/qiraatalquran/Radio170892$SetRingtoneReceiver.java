/*
 * Broadcast receiver that Radio170892 registers in onStart for the SetRingtoneService RINGTONE_SET
 * and ERROR actions and unregisters in onStop. It keeps the activity passed to its constructor,
 * and onReceive only compares the action.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170892$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio170892 activity;

    public Radio170892$SetRingtoneReceiver(Radio170892 radio) {
        super();
        activity = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action);
        }
    }
}
