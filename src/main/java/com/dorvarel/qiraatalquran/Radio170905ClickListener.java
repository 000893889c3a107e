/*
 * Clears radio.showingTrackInfo on any button click in its dialog, whichever button was pressed.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class Radio170905ClickListener implements DialogInterface.OnClickListener {
	final Radio170905 radio;
	
	Radio170905ClickListener(Radio170905 radio) {
		this.radio = radio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
    }
}
