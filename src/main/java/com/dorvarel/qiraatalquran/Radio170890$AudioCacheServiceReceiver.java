/*
 * Broadcast receiver that keeps a Radio170890 reference; its onReceive ignores every broadcast it
 * gets.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170890$AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Radio170890 radio;

		@Override
		public void onReceive(Context context, Intent extras) {
        }
    }
