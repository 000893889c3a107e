/*
 * Clears Radio170904.showingTrackInfo on any button click, whatever the button.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener
{
	final Radio170904 radio;
	
	ResetFlagOnClickListener(Radio170904 radio)
	{
		this.radio = radio;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
		return;
	}
	

}
