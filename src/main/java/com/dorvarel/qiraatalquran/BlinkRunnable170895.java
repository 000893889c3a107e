/*
 * Performs one blink step on Radio170895's currentTimeView, using autoRefresh as the phase: true
 * shows the view, false hides it, and the value is inverted afterwards.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Runnable for blink animation in {@link Radio170895}.
 */
final class BlinkRunnable170895 implements Runnable {
    final Radio170895 radio;

    BlinkRunnable170895(final Radio170895 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.currentTimeView != null) {
            if (radio.autoRefresh) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            radio.autoRefresh = !radio.autoRefresh;
        }
    }
}
