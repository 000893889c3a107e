/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for a Radio170890 screen; both
 * branches are empty, so neither broadcast changes anything on screen.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170890$SetRingtoneReceiver extends BroadcastReceiver {
    	
		final Radio170890 radio;

		public Radio170890$SetRingtoneReceiver(Radio170890 radio) {
			this.radio = radio;
		}

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
            if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
