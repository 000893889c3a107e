/*
 * Clears Radio170891's mTrackInfoDialogIsVisible on any button click; the which argument is
 * ignored.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogOkClickListener implements DialogInterface.OnClickListener
{
	final Radio170891 radio;
	
	DialogOkClickListener(Radio170891 radio) { this.radio = radio; }
	
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.mTrackInfoDialogIsVisible = false;	
	}
}
