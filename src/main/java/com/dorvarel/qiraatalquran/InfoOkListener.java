package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener
{
	final Radio170892 radio;
	
	InfoOkListener(Radio170892 radio) { this.radio = radio; }

	/**
	 * The OK button clears showingTrackInfo, so the dialog no longer counts as shown.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;
	}
}
