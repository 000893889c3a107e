/*
 * Clears Radio170891's mTrackInfoDialogIsVisible when the attached dialog is cancelled.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListenerOne implements DialogInterface.OnCancelListener
{
	final Radio170891 radio;
	
	DialogCancelListenerOne(Radio170891 radio) { this.radio = radio; }

	public final void onCancel(DialogInterface dialog)
	{
		radio.mTrackInfoDialogIsVisible = false;	
	}
}
