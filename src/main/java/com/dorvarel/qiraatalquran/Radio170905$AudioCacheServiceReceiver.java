/*
 * A broadcast receiver whose onReceive leaves the screen as it is; nothing in this class assigns
 * its activity field.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170905$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio170905 activity;

	@Override
	public void onReceive(Context context,
						  Intent intent)
	{
		// cache broadcasts need no UI update
	}
}
