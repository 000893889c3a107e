/*
 * Registered in onStart for the ringtone service's success and error broadcasts and unregistered
 * in onStop; it reads the action but does nothing for either one.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170893$SetRingtoneReceiver extends BroadcastReceiver {
		
		final Radio170893 activity;
		public Radio170893$SetRingtoneReceiver(Radio170893 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Neither result needs any handling on this screen.
			if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};
