package com.dorvarel.qiraatalquran;

import android.view.View;

final class ToggleVisibilityRunnableOne implements Runnable
{
	final RadioOne radio;

	ToggleVisibilityRunnableOne(RadioOne radio)
	{
		this.radio = radio;
	}

	/**
	 * Flips showingControls on each run, so repeated runs blink the time view. Does nothing if the
	 * view is absent.
	 */
	public final void run()
	{
		if(radio.currentTimeView != null)
		{
			if(radio.showingControls == true)
			{
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.showingControls = !radio.showingControls;
		}
	}
}
