package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * Any button click clears showingTrackInfo. Which button was pressed is ignored.
 */
final class DialogClickListenerAlt implements DialogInterface.OnClickListener {
	DialogClickListenerAlt(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int position) {
		radio.showingTrackInfo = false;
	}

	final Radio170887 radio;
}
