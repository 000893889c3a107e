package com.dorvarel.qiraatalquran;

import android.view.View;

/** Toggles the visibility of the time view so that it blinks. */
final class BlinkIndicatorRunnable implements Runnable {
  final Radio170901 radio;

  BlinkIndicatorRunnable(Radio170901 activity) {
    radio = activity;
  }

  @Override
  public final void run() {
    if (radio.timeCurrentView != null) {
      // Each run flips playbackRequested, so two runs make one blink; without the view the flag stays as
      // it is.
      if (radio.playbackRequested) {
        radio.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        radio.timeCurrentView.setVisibility(View.INVISIBLE);
      }
      radio.playbackRequested = !radio.playbackRequested;
    }
  }
}
