/*
 * Clears showingTrackInfo on Radio170887 whenever any dialog button is pressed; which button it
 * was is ignored.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogClickListener170887 implements DialogInterface.OnClickListener {
	DialogClickListener170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int position) {
		radio.showingTrackInfo = false;
	}

	final Radio170887 radio;
}
