/*
 * Listens for the ringtone service's success and error actions, but neither branch does anything
 * yet; the stored activity is not read here.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the SetRingtoneService. The results are currently not shown.
 */
public class Radio170902$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio170902 activity;
	
	public Radio170902$SetRingtoneReceiver(
			Radio170902 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
		}
		else if("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR"
				.equals(action)) {
		}
	}
	
}
