/*
 * Handles cancelling a dialog by stopping any running track-info task, releasing and clearing its
 * state, and removing dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	CancelTaskListener(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		if (radio.trackInfoTask != null) {
			// Passing true lets the running task be interrupted. This only happens while a task
			// reference exists, so a repeated cancel does nothing.
			radio.trackInfoTask.cancel(true);
			Radio170886.releaseTrackInfoTask(radio);
			Radio170886.clearTrackInfo(radio);
			radio.removeDialog(3);
		}
	}

	final Radio170886 radio;
}
