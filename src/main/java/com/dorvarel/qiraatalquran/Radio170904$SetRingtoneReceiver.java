/*
 * Broadcast receiver that keeps the radio screen passed to its constructor and matches each
 * incoming action against the ringtone service's RINGTONE_SET and ERROR actions. The screen
 * registers it in onStart and unregisters it in onStop.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170904$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio170904 mRadioActivity;
    
    public Radio170904$SetRingtoneReceiver(Radio170904 audioActivity) {
        super();
        mRadioActivity = audioActivity;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)){
	    } else 
	    if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)){
	    }
	}
}
