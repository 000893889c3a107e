package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

// Cancels a running track info lookup when its progress dialog is cancelled.

final class CancelLoadListener170890 implements DialogInterface.OnCancelListener {
	
	CancelLoadListener170890(Radio170890 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dlg) {
		// With no lookup task, nothing happens: the helper calls and the dialog removal are
		// skipped too.
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.trackInfoTask = null;
			radio.trackInfoItem = null;
			radio.removeDialog(3);
		}
	}

	final Radio170890 radio;
}
