/*
 * Each run shows timeCurrentView when ready is true and hides it when false, then inverts ready;
 * with a null view nothing changes, ready included.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

// Toggles the visibility of the current time view on each run.
final class BlinkRunnable170909 implements Runnable {
    final Radio170909 activity;

    BlinkRunnable170909(Radio170909 radio) {
        this.activity = radio; //NOPMD
    }

    @Override
    public final void run() {

        if (this.activity.timeCurrentView != null) {

            if (this.activity.ready) {

                this.activity.timeCurrentView.setVisibility(View.VISIBLE);

            } else {

                this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            this.activity.ready = !this.activity.ready;
        }
    }
}
