package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives result messages from SetRingtoneService.
 */
public class Radio170906$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio170906 radio;

	public Radio170906$SetRingtoneReceiver(Radio170906 radio) {
                    
		this.radio = radio;
	}

	/**
	 * Only the two result actions are told apart, and neither one updates the activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

		if ("com.dorvarel.qiraatalquran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do once the sound has been set
		}
		else if ("com.dorvarel.qiraatalquran.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here
		}
	}        
        
}
