/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	
	DismissOnCancelListener(Radio170889 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dlg) {
		radio.showingTrackInfo = false;
	}

	final Radio170889 radio;
}
