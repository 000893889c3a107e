package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Radio170893 never registers this receiver; its activity field is left unassigned here.
 */
public class Radio170893$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Radio170893 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling on this screen.
		Radio170893 activity = this.activity;
	}
}
