/*
 * Each run shows timeCurrentView if cacheEnabled is true and hides it otherwise, then inverts
 * cacheEnabled to alternate.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkTask170887 implements Runnable {
	BlinkTask170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void run() {
		if (radio.timeCurrentView != null) {
			if (radio.cacheEnabled)
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			else
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			radio.cacheEnabled = !radio.cacheEnabled;
		}
	}

	final Radio170887 radio;
}
