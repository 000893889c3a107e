/*
 * Performs one blink step: it shows timeCurrentView when pendingShowInfo is true, hides it when
 * false, then inverts pendingShowInfo; a null view leaves both untouched.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Runnable for blink animation in {@link Radio170894}.
 */
final class BlinkRunnable170894 implements Runnable {
    final Radio170894 radio;

    BlinkRunnable170894(final Radio170894 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.timeCurrentView != null) {
            if (radio.pendingShowInfo) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.pendingShowInfo = !radio.pendingShowInfo;
        }
    }
}
