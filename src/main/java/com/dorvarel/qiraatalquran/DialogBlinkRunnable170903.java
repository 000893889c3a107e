package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view to make it blink.
 */
final class DialogBlinkRunnable170903 implements Runnable
{
	final Radio170903 radio;
	
	DialogBlinkRunnable170903(Radio170903 radio)
	{
		this.radio = radio;
	}
	
	/**
	 * Each run flips autoPlay and visibility once, so a full blink takes two runs. Does nothing
	 * while the time view is null.
	 */
	@Override
	public final void run()
	{
		if (radio.timeCurrentView != null)
		{
			if (radio.autoPlay)
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			else
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			radio.autoPlay = !radio.autoPlay;
		}
	}
}
