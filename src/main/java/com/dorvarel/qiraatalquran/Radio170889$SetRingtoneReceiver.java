package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*************************************************************************************************
 * This receiver listens for the results of the set ringtone service.
 ************************************************************************************************/

public class Radio170889$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio170889 activity;
	
	/**
	 * Constructor saves the activity that will be manipulated.
	 */
	public Radio170889$SetRingtoneReceiver(Radio170889 activity)
	{
		/* Save the activity that should be manipulated */
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both RINGTONE_SET and ERROR end here without any UI change, and so does a null action.
		String action = intent.getAction();
		
		/* Neither result currently needs any UI processing */
		if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action) == false)
		{
			"com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action);
		}
	}
}
