/*
 * Toggles timeCurrentView between visible and invisible on each run, using radio.isExpandedState
 * to decide the current phase.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class Radio170905BlinkTask implements Runnable {
	final Radio170905 radio;

	Radio170905BlinkTask(Radio170905 radio) {
		this.radio = radio;
	}

	public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.isExpandedState == true) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            
            // The flag flips only while the view exists, so the next run shows the opposite state.
            radio.isExpandedState = !radio.isExpandedState;
        }
	}
}
