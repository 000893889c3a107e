/*
 * Removes dialog 3 from the Radio170887 screen, then shows the track info error toast.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class TrackInfoFailedTask170887 implements Runnable {
	TrackInfoFailedTask170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		return;
	}

	final Radio170887 radio;
}
