/*
 * Removes Radio170906's dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class Radio170906ErrorToast implements Runnable {
	final Radio170906 radio;
	
	Radio170906ErrorToast(Radio170906 radio) {
		this.radio = radio;
	}

	public final void run() {
		radio.removeDialog(3);
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
