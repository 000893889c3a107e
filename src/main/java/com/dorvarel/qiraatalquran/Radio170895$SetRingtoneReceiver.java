/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts. Both branches are empty,
 * so neither outcome changes the activity.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170895$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio170895 activity;

	public Radio170895$SetRingtoneReceiver(@SuppressWarnings("hiding") final Radio170895 activity) {
		// onStart passes the activity here when it registers this receiver.
		this.activity = activity;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}

		else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
