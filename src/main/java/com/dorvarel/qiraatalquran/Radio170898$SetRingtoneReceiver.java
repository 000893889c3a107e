/*
 * Declares a receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts that reads the
 * action but takes no step for either, so its registration in Radio170898 changes nothing on
 * screen.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170898$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Radio170898 radio;
	
	public Radio170898$SetRingtoneReceiver(Radio170898 radio) {
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
