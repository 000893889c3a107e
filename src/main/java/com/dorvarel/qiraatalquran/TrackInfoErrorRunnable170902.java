/*
 * Ends a failed track info lookup on the Radio170902 screen by removing dialog 3 and then showing
 * the unable-to-get-track-info message for a long time.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

/**
 * Runnable to show error toast on main thread. 
 */
final class TrackInfoErrorRunnable170902 implements Runnable
{
	final Radio170902 radio;
	
	TrackInfoErrorRunnable170902(Radio170902 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
