package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener
{
	final RadioOne radio;
	
	DialogCancelTaskListener(RadioOne radio)
	{
		this.radio = radio;
	}
	
	/**
	 * Cancels the track info task with interrupt and removes dialog 3. Does nothing if there is no
	 * task.
	 */
	public final void onCancel(DialogInterface dialog)
	{
		if(radio.trackInfoTask != null)
		{
			radio.trackInfoTask.cancel(true);
			radio.updateTrackInfoView();
			radio.resetLoadingState();
			radio.removeDialog(3);
		}
	}
}
