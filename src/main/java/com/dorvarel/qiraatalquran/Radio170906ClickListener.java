/*
 * A click on any button of Radio170906's track info dialog clears showingTrackInfo; the which
 * argument is ignored.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class Radio170906ClickListener implements DialogInterface.OnClickListener {
	final Radio170906 radio;
	
	Radio170906ClickListener(Radio170906 radio) {
		this.radio = radio;
	}

	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
