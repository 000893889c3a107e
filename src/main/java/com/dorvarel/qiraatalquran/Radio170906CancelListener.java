/*
 * When the track info dialog of Radio170906 is cancelled, clears showingTrackInfo so the dialog is
 * no longer marked as shown.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class Radio170906CancelListener implements DialogInterface.OnCancelListener {
	final Radio170906 radio;
	
	Radio170906CancelListener(Radio170906 radio) {
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
