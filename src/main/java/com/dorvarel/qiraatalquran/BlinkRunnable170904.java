/*
 * Alternates currentTimeView between shown and hidden, using stopOnLeave as the phase and
 * inverting it after each run.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkRunnable170904 implements Runnable
{
	
	final Radio170904 radio;
	
	
	BlinkRunnable170904(Radio170904 radio)
	{
		this.radio = radio;
	}
	

	public final void run()
	{
		// Hidden is the default; only a true phase shows the view.
		int visibility = View.INVISIBLE;
		if (radio.currentTimeView != null)
		{
			if (radio.stopOnLeave == true)
			{
				visibility = View.VISIBLE;
			}
		
			radio.currentTimeView.setVisibility(visibility);
			radio.stopOnLeave = !radio.stopOnLeave;
		}
		return;
	}

}
