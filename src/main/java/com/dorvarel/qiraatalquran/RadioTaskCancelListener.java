package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * Listener that cancels the pending track info task when the loading dialog is cancelled.
 */
final class RadioTaskCancelListener implements DialogInterface.OnCancelListener
{
	final Radio170902 radio;
	
	RadioTaskCancelListener(Radio170902 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no task, cancelling does nothing more. cancel(true) may interrupt the task's
		// running thread.
		if (radio.currentTask != null)
		{
			radio.currentTask.cancel(true);
			Radio170902.resetTrackState(radio);
			Radio170902.clearTrackInfo(radio);
			radio.removeDialog(3);
		}
	}
}
