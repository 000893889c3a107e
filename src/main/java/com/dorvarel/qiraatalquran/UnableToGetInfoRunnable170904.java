/*
 * Removes dialog 3 from the Radio170904 screen, then shows the unable-to-get-track-info message as
 * a long toast.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class UnableToGetInfoRunnable170904 implements Runnable
{
	final Radio170904 radio;
	
	UnableToGetInfoRunnable170904(Radio170904 radio)
	{
		this.radio = radio;
	}
	
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
