/*
 * When the dialog is cancelled during a track-info load, cancels mTrackInfoLoader with true,
 * clears it and mPendingInfoItem, and removes dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener
{
	final Radio170891 radio;
	
	DialogCancelTaskListener(Radio170891 radio)
	{
		this.radio = radio;
	}
	
	public final void onCancel(DialogInterface dialog)
	{
		// With no loader running, the cancel does nothing, and dialog 3 is not removed.
		if(radio.mTrackInfoLoader != null)
		{
			radio.mTrackInfoLoader.cancel(true);
			radio.mTrackInfoLoader = null;
			radio.mPendingInfoItem = null;
			radio.removeDialog(3);
		}
	}
}
