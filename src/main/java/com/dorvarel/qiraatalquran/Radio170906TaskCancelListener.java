/*
 * Cancelling Radio170906's progress dialog calls cancel(true) on trackInfoTask, forgets the task
 * and pendingTrackInfoItem, and removes dialog 3. With no task, the cancel changes nothing.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class Radio170906TaskCancelListener implements DialogInterface.OnCancelListener {
	final Radio170906 radio;

	Radio170906TaskCancelListener(Radio170906 radio) {
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
			radio.pendingTrackInfoItem = null;
			radio.removeDialog(3);
		}
	}
}
