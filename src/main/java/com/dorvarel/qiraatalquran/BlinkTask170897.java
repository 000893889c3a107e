/*
 * Runs one blink step for Radio170897, using its keepAlive field as the phase: true shows the
 * view, false hides it, and the value is inverted afterwards. A null timeCurrentView leaves
 * keepAlive unchanged.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkTask170897 implements Runnable {
    final Radio170897 radio;

    BlinkTask170897(Radio170897 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Toggles the time view on each run so it blinks
        if (radio.timeCurrentView != null) {
            if (radio.keepAlive) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.keepAlive = !radio.keepAlive;
        }}}
