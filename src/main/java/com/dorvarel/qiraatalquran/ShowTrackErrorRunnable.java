/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using
 * Radio170891 as the context.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable
{	
	final Radio170891 radio;
	
	ShowTrackErrorRunnable(Radio170891 radio)
	{
		this.radio = radio;
	}

	public final void run()
	{
		radio.removeDialog(3);
		Toast msg = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		msg.show();
	}
}
