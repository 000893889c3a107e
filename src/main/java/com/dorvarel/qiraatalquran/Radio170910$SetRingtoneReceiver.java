/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the Radio170910 screen given
 * to its constructor. A matching action leads to no further step.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170910$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio170910 radio;

	public Radio170910$SetRingtoneReceiver(final Radio170910 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action) ||
			"com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
