package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * Listener for cancel events from the track info dialog.
 */
final class RadioCancelListener170903 implements DialogInterface.OnCancelListener
{
	final Radio170903 radio;
	
	RadioCancelListener170903(Radio170903 radio)
	{
		this.radio = radio;
	}
    
	/**
	 * A back press or outside touch counts as closing, so the flag returns to false.
	 */
	@Override
    public final void onCancel(DialogInterface dialog)
    {
		radio.showingTrackInfo = false;
    }
}
