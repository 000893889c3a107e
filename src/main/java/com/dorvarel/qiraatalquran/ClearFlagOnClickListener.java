/*
 * Clears Radio170903.showingTrackInfo on any button click; the dialog and the button are not
 * checked.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class ClearFlagOnClickListener implements DialogInterface.OnClickListener
{
	final Radio170903 radio;
	

	ClearFlagOnClickListener(Radio170903 radio)
	{
		this.radio = radio;
	}


	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}



}
