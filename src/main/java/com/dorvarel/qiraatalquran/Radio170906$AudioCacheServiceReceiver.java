/*
 * Registers as a broadcast receiver for the radio screen, but onReceive does nothing with any
 * broadcast it gets.
 */
package com.dorvarel.qiraatalquran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio170906$AudioCacheServiceReceiver extends BroadcastReceiver {
    
    Radio170906 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling here
    }        
    
}
