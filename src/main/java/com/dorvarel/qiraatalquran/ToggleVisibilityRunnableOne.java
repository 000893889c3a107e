/*
 * Blinks Radio170891's current-time view: each run shows or hides it according to
 * mShowCurrentTrack, then inverts the flag.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class ToggleVisibilityRunnableOne implements Runnable
{
	final Radio170891 radio;

	ToggleVisibilityRunnableOne(Radio170891 radio)
	{
		this.radio = radio;
	}

	public final void run()
	{
		// With no view, neither visibility nor the flag changes.
		if(radio.mTimeCurrentView != null)
		{
			// For example, true gives VISIBLE and leaves the flag false, so the next run hides the
			// view.
			if(radio.mShowCurrentTrack == true)
			{
				radio.mTimeCurrentView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.mTimeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.mShowCurrentTrack = !radio.mShowCurrentTrack;
		}
	}
}
