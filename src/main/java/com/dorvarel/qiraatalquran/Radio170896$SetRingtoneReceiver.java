/*
 * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; Radio170896 registers
 * it in onStart and unregisters it in onStop. onReceive tells the two actions apart but performs
 * no work for either.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from SetRingtoneService.
 */

public class Radio170896$SetRingtoneReceiver extends BroadcastReceiver {
    
	final Radio170896 activity;
	
	public Radio170896$SetRingtoneReceiver(Radio170896 activity) {
		this.activity = activity;
	}
	
    @Override
    public void onReceive(Context context,
    		Intent intent) {
    	
    	final String action = intent.getAction();
    	
    	if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
    	} else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
    	}
    }
    
}
