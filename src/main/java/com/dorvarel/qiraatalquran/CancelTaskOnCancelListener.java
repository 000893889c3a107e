/*
 * On dialog cancel, if a metadata task is running, it cancels that task with interruption, clears
 * the task and pending item, and removes dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {

	final Radio170903 radio;

	CancelTaskOnCancelListener(Radio170903 radio) {
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog) {
		if (radio.metadataTask != null) {
			radio.metadataTask.cancel(true);
			radio.metadataTask = null;
			radio.pendingItem = null;
			radio.removeDialog(3);
		}
		return;
	}

}
