package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class NoItemRunnable implements Runnable
{
	final Radio170892 radio;
	
	NoItemRunnable(Radio170892 radio) { this.radio = radio; }

	/**
	 * Dialog 3 is removed before the long toast tells that track info could not be fetched.
	 */
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
