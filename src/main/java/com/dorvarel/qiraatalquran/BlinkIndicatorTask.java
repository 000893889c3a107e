package com.dorvarel.qiraatalquran;

import android.view.View;

// Toggles the visibility of the current time view on each run.

final class BlinkIndicatorTask implements Runnable {
	
	BlinkIndicatorTask(Radio170890 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Nothing happens while the view is null, and the flag does not flip then.
		if (radio.currentTimeView != null) {
			if (radio.showingControls) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipping after applying the flag makes successive runs alternate between visible and
			// invisible.
			radio.showingControls = !radio.showingControls;
		}
	}

	final Radio170890 radio;
}
