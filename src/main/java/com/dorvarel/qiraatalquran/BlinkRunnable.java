package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Each run shows or hides blinkView and flips blinkVisible, so successive runs alternate.
 */
final class BlinkRunnable implements Runnable {
  final Radio170888 activity;

  BlinkRunnable(Radio170888 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void run() {
    boolean off = false;
    if(this.activity.blinkView != null) {
      if(this.activity.blinkVisible) {
        this.activity.blinkView.setVisibility(View.VISIBLE);
      } else {
        this.activity.blinkView.setVisibility(View.INVISIBLE);
      }

      // Flips the flag so the next run applies the opposite visibility.
      this.activity.blinkVisible = !this.activity.blinkVisible ? true : off;
    }
  }
}
