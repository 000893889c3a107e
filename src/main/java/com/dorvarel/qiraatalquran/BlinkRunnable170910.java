/*
 * Uses the activity's autoScrollEnabled field as the blink phase, so each run also flips that
 * field; a null time view leaves both alone.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

// Toggles the visibility of the current time view on each run.
final class BlinkRunnable170910 implements Runnable {
    final Radio170910 activity;

    BlinkRunnable170910(Radio170910 radio) {
        this.activity = radio; //NOPMD
    }

    @Override
    public final void run() {

        if (this.activity.timeCurrentView != null) {

            if (this.activity.autoScrollEnabled) {

                this.activity.timeCurrentView.setVisibility(View.VISIBLE);

            } else {

                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Flipped after use, so a run that shows the view makes the next run hide it.
            this.activity.autoScrollEnabled = !this.activity.autoScrollEnabled;
        }
    }
}
