/*
 * Broadcast receiver bound to a radio screen by its radio field, which onReceive reads when a
 * broadcast arrives.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170904$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio170904 radio;

    @Override
	public void onReceive(Context context, Intent intent) {
		final Radio170904 currentRadio = this.radio;
	}
}
