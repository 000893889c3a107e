/*
 * Toggles the radio's current-time view between visible and invisible on each run, with headerFlag
 * choosing which state comes next.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkTask implements Runnable {
	BlinkTask(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void run() {
		if (radio.currentTimeView != null) {
			// A true flag shows the view; flipping it afterwards makes the next run hide it.
			if (radio.headerFlag)
				radio.currentTimeView.setVisibility(View.VISIBLE);
			else
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			radio.headerFlag = !radio.headerFlag;
		}
	}

	final Radio170886 radio;
}
