/*
 * Handles a broadcast by calling only the static cache check on the activity class; no constructor
 * here assigns the activity field.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170895$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio170895 activity;

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// isCacheEnabled always returns false and has no side effects, so a broadcast changes no
		// state.
		Radio170895.isCacheEnabled();
	}
}
