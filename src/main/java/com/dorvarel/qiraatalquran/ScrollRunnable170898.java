/*
 * Scrolls the view to x 0 and Radio170898's trackInfoScrollY, read when run rather than when
 * built, so a change made after posting is used.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnable170898 implements Runnable {
    final Radio170898 radio;
    final ScrollView view;

    ScrollRunnable170898(final Radio170898 radio,
            final ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.scrollTo(0, radio.trackInfoScrollY);
    }
}
