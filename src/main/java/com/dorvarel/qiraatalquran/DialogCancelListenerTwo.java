package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListenerTwo implements DialogInterface.OnCancelListener
{
	final Radio170892 radio;
	
	DialogCancelListenerTwo(Radio170892 radio) { this.radio = radio; }

	/**
	 * Cancelling the progress dialog cancels the pending track-info load and forgets its item.
	 * With no loader it does nothing, not even removing dialog 3.
	 */
	public final void onCancel(DialogInterface dialog)
	{
		if(radio.trackInfoLoader != null)
		{
			radio.trackInfoLoader.cancel(true);
			Radio170892.clearTrackInfoLoader(radio);
			Radio170892.clearPendingTrackInfo(radio);
			radio.removeDialog(3);
		}
	}
}
