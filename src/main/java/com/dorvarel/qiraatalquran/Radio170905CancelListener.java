/*
 * Clears radio.showingTrackInfo when the dialog it listens to is cancelled.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class Radio170905CancelListener implements DialogInterface.OnCancelListener {
	final Radio170905 radio;
	
	Radio170905CancelListener(Radio170905 radio) {
		this.radio = radio;
	}

	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
    }
}
