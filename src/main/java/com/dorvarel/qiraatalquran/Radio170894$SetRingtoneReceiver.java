/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
 * started; it is registered in onStart and removed in onStop, and both branches leave the screen
 * unchanged.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170894$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio170894 activity;
    public Radio170894$SetRingtoneReceiver(Radio170894 activity) {
    	this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
        }
    }	
}
