/*
 * Receives the SetRingtoneService outcome broadcasts that onStart registers and onStop
 * unregisters. Both action branches are empty, and the activity reference is only stored.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170905$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio170905 activity;

	public Radio170905$SetRingtoneReceiver(Radio170905 radio170905)
	{
		activity = radio170905;
	}

	@Override
	public void onReceive(Context context,
						  Intent intent)
	{
		String action = intent.getAction();
		// neither result is shown to the user
		if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else
		if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
