/*
 * Clears showingTrackInfo on Radio170890 when the dialog is cancelled;
 * DismissOnClickListener170890 does the same when a button is pressed.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DismissOnCancelListener170890 implements DialogInterface.OnCancelListener {
	
	DismissOnCancelListener170890(Radio170890 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dlg) {
		radio.showingTrackInfo = false;
	}

	final Radio170890 radio;
}
