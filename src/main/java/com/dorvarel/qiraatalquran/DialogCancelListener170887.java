/*
 * Clears showingTrackInfo on Radio170887 when the dialog is cancelled; DialogClickListener170887
 * does the same for a button press.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener170887 implements DialogInterface.OnCancelListener {
	DialogCancelListener170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		radio.showingTrackInfo = false;
	}

	final Radio170887 radio;
}
