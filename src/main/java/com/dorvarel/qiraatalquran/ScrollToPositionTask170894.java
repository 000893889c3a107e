/*
 * The position is x 0 and Radio170894's trackInfoScrollY, read when run rather than when built, so
 * a change made to the field before the post runs is honoured.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

/**
 * Runnable to scroll ScrollView to a position.
 */
final class ScrollToPositionTask170894 implements Runnable {
    final Radio170894 radio;
    final ScrollView scrollView;

    ScrollToPositionTask170894(final Radio170894 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
