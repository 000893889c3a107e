/*
 * Scrolls the given ScrollView to the activity's scrollY offset as read when it runs, with x fixed
 * at 0.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
    final Radio170909 radio;
    final ScrollView scrollView;

    ScrollToPosition(Radio170909 radio, ScrollView scroll) {
        this.radio = radio;
        this.scrollView = scroll;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.radio.scrollY);
    }
}
