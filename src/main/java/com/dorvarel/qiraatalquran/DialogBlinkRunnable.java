package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view to make it blink.
 */
final class DialogBlinkRunnable implements Runnable
{
	final Radio170902 radio;
	
	DialogBlinkRunnable(Radio170902 radio)
	{
		this.radio = radio;
	}
	
	/**
	 * Each run flips visibility once, so a full blink takes two runs. Does nothing while the time
	 * view is null.
	 */
	@Override
	public final void run()
	{
		if (radio.currentTimeView != null)
		{
			if (radio.optionEnabled)
				radio.currentTimeView.setVisibility(View.VISIBLE);
			else
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			radio.optionEnabled = !radio.optionEnabled;
		}
	}
}
