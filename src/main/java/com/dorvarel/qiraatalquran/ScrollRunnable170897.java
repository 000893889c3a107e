/*
 * Scrolls the view to x 0 and Radio170897's scrollY, read when run rather than when built, so a
 * later change to the field is honoured.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnable170897 implements Runnable {
    final Radio170897 radio;
    final ScrollView view;

    ScrollRunnable170897(final Radio170897 radio,
            final ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, radio.scrollY);
    }
}
