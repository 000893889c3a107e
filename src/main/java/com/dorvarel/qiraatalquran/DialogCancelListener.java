/*
 * Clears the radio's showingTrackInfo flag when a dialog is cancelled, so the track-info dialog is
 * no longer treated as shown.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	DialogCancelListener(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		radio.showingTrackInfo = false;
	}

	final Radio170886 radio;
}
