/*
 * Broadcast receiver that carries a Radio170896 reference and does nothing with any intent it
 * receives.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170896$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Radio170896 activity;
    
    @Override
    public void onReceive(Context context,
    		Intent intent) {
	}
}
