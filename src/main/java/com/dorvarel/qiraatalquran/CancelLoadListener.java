package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

// Cancels a running track info lookup when its progress dialog is cancelled.

final class CancelLoadListener implements DialogInterface.OnCancelListener {
	
	CancelLoadListener(Radio170889 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dlg) {
		// With no lookup task, nothing happens: the helper calls and the dialog removal are
		// skipped too.
		if (radio.infoTask != null) {
			radio.infoTask.cancel(true);
			radio.infoTask = null;
			radio.pendingItem = null;
			radio.removeDialog(3);
		}
	}

	final Radio170889 radio;
}
