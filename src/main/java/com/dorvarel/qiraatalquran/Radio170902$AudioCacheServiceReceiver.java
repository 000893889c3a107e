package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache broadcasts. The broadcasts are currently ignored.
 */
public class Radio170902$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio170902 activity;
	/**
	 * Left empty, so broadcasts delivered here change nothing in the activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
