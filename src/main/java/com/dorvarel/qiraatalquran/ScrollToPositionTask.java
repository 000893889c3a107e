/*
 * Scrolls the given view back to the saved track-info vertical offset, with the horizontal offset
 * at zero.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
	ScrollToPositionTask(Radio170886 r, ScrollView v) {
		radio = r;
		view = v;
	}

	@Override
	public final void run() {
		view.scrollTo(0, radio.trackInfoScrollY);
	}

	final Radio170886 radio;
	final ScrollView view;
}
