/*
 * A broadcast receiver whose onReceive body is empty, so any broadcast delivered to it is ignored.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio170897 activity;
	public AudioCacheServiceReceiver() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
