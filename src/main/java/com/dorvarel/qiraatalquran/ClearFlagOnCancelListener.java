/*
 * Clears Radio170904.showingTrackInfo whenever the dialog it listens to is cancelled.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class ClearFlagOnCancelListener implements DialogInterface.OnCancelListener
{
	final Radio170904 radio;
	
	ClearFlagOnCancelListener(Radio170904 radio)
	{
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog)
	{
		radio.showingTrackInfo = false;
		return;
	}

}
