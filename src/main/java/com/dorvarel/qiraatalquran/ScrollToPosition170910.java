/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY, read when it runs rather than
 * when it is built, with x fixed at 0.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToPosition170910 implements Runnable {
    final Radio170910 radio;
    final ScrollView scrollView;

    ScrollToPosition170910(Radio170910 radio, ScrollView scroll) {
        this.radio = radio;
        this.scrollView = scroll;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
