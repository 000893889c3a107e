/*
 * Removes dialog 3 from the Radio170890 screen, then shows the unable-to-get-track-info message as
 * a long toast.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class TrackInfoErrorToast170890 implements Runnable {

	TrackInfoErrorToast170890(Radio170890 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio170890 radio;
}
