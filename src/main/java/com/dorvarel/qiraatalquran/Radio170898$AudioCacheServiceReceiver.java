/*
 * Declares a broadcast receiver that keeps a Radio170898 field but ignores every broadcast it
 * receives.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170898$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Radio170898 radio;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
