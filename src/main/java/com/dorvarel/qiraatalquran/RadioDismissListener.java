package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * Listener for button clicks on the track info dialog.
 */
final class RadioDismissListener implements DialogInterface.OnClickListener
{
	final Radio170902 radio;
	
	RadioDismissListener(Radio170902 radio)
	{
		this.radio = radio;
	}
	
	/**
	 * Every button clears the flag the same way, whatever which holds.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}	
}
