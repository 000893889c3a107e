/*
 * Makes Radio170892's current-time view blink by showing or hiding it according to pendingUpdate
 * and then flipping that flag, once per run.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class ToggleVisibilityRunnableTwo implements Runnable
{
	final Radio170892 radio;

	ToggleVisibilityRunnableTwo(Radio170892 radio)
	{
		this.radio = radio;
	}

	public final void run()
	{
		// A null view leaves pendingUpdate as it was.
		if(radio.currentTimeView != null)
		{
			// Starting from false, the runs go INVISIBLE, then VISIBLE, then INVISIBLE, and so on.
			if(radio.pendingUpdate == true)
			{
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.pendingUpdate = !radio.pendingUpdate;
		}
	}
}
