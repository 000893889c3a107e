/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for Radio170897, which
 * registers it in onStart and unregisters it in onStop. Both branches of onReceive are empty, so
 * neither broadcast changes anything on screen.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio170897 activity;
	
	public SetRingtoneReceiver(Radio170897 activity) {
		super();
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
