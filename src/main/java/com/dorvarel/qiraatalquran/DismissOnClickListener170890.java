/*
 * Clears showingTrackInfo on Radio170890 when any dialog button is pressed, whichever it is;
 * cancellation goes through DismissOnCancelListener170890.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DismissOnClickListener170890 implements DialogInterface.OnClickListener {
	
	DismissOnClickListener170890(Radio170890 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		radio.showingTrackInfo = false;
	}

	final Radio170890 radio;
}
