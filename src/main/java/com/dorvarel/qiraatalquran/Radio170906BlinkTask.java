/*
 * Alternates timeView between visible and invisible on each run, using radio.hasPendingState to
 * decide the current phase.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class Radio170906BlinkTask implements Runnable {
	final Radio170906 radio;

	Radio170906BlinkTask(Radio170906 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        if (radio.timeView != null) {
            if (radio.hasPendingState == true) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            
            // The flag flips only while timeView exists, so a null view leaves the phase
            // unchanged.
            radio.hasPendingState = !radio.hasPendingState;
        }
	}
}
