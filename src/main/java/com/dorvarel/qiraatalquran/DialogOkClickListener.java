package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogOkClickListener implements DialogInterface.OnClickListener
{
	final RadioOne radio;
	
	DialogOkClickListener(RadioOne radio) { this.radio = radio; }
	
	/**
	 * OK clears showingTrackInfo, the same as cancelling the dialog does.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		radio.showingTrackInfo = false;	
	}
}
