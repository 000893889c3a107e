package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

/**
 * Restores the scroll position of the track info dialog in {@link Radio170895}.
 */
final class ScrollToBottomRunnable implements Runnable {
    final Radio170895 radio;
    final ScrollView scrollView;

    ScrollToBottomRunnable(final Radio170895 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    /**
     * Scrolls to the saved vertical offset trackInfoScrollY; the horizontal offset is 0.
     */
    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
