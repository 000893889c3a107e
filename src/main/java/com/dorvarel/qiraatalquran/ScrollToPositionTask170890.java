/*
 * Scrolls the view to x 0 and Radio170890's trackInfoScrollY, read when run, so a change made
 * after posting is still used.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToPositionTask170890 implements Runnable {
	
	ScrollToPositionTask170890(Radio170890 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, radio.trackInfoScrollY);
	}

	final Radio170890 radio;
	final ScrollView scrollView;
}
