package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*************************************************************************************************
 * Receives audio cache service broadcasts.
 ************************************************************************************************/
public class Radio170889$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio170889 activity;

	/**
	 * Every action is ignored; the activity field is never read.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		/* Cache events need no UI update */
	}
}
