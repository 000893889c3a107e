/*
 * A broadcast receiver that keeps a Radio170910 reference; its onReceive does nothing with any
 * intent it gets.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170910$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio170910 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
