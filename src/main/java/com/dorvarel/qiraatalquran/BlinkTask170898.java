/*
 * Runs one blink step for Radio170898, using autoLoadEnabled as the phase: true shows
 * timeCurrentView, false hides it, then the value is inverted. With no view, autoLoadEnabled is
 * left unchanged.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkTask170898 implements Runnable {
    final Radio170898 radio;

    BlinkTask170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Toggles the time view on each run so it blinks
        if (radio.timeCurrentView != null) {
            if (radio.autoLoadEnabled) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.autoLoadEnabled = !radio.autoLoadEnabled;
        }
    }
}
