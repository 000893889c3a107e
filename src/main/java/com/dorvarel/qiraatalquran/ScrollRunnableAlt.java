package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnableAlt implements Runnable {
    final Radio170898 radio;
    final ScrollView view;

    ScrollRunnableAlt(final Radio170898 radio,
            final ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public final void run() {
        // Horizontal scroll is reset to 0; only the saved trackInfoScrollY is restored.
        this.view.scrollTo(0, radio.trackInfoScrollY);
    }
}
