package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered between onStart and onStop for the ringtone service's results. Both success and error
 * intents are accepted and give no visible feedback.
 */
public class Radio170899$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio170899 activity;
        
    public Radio170899$SetRingtoneReceiver(Radio170899 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do when the ringtone has been set
        }
        else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here
        } // else if
    } // onReceive
} // class SetRingtoneReceiver
