/*
 * On dialog cancel, a present trackInfoTask is cancelled with interruption, it and
 * pendingTrackItem are cleared, and managed dialog 3 is removed; otherwise nothing happens.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener170904 implements DialogInterface.OnCancelListener
{

	final Radio170904 radio;
	
	CancelTaskOnCancelListener170904(Radio170904 radio)
	{
		this.radio = radio;
	}
	
	public final void onCancel(DialogInterface dialog)
	{
		if (radio.trackInfoTask != null)
		{
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
			radio.pendingTrackItem = null;
			radio.removeDialog(3);
		}
		return;
	}

}
