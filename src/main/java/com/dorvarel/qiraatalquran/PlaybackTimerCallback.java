/*
 * Blinks the current-time view of a Radio170908 screen by toggling its visibility on each run,
 * with trackInfoAvailable as the phase flag.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Each run shows or hides currentTimeView and flips trackInfoAvailable, so successive runs
 * alternate.
 */
final class PlaybackTimerCallback implements Runnable {
  final Radio170908 activity;

  PlaybackTimerCallback(Radio170908 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void run() {
    // With no view, the flag is not flipped either, so the phase resumes where it stopped.
    if(this.activity.currentTimeView != null) {
      if(this.activity.trackInfoAvailable) {
        this.activity.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        this.activity.currentTimeView.setVisibility(View.INVISIBLE);
      }

      this.activity.trackInfoAvailable = !this.activity.trackInfoAvailable;
    }
  }
}
