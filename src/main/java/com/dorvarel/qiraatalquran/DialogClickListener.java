/*
 * Clears the radio's showingTrackInfo flag when any dialog button is clicked, whatever its
 * position.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	DialogClickListener(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int position) {
		radio.showingTrackInfo = false;
	}

	final Radio170886 radio;
}
