/*
 * Makes the current-time view of Radio170889 blink: each run shows it when pendingUpdate is set,
 * hides it otherwise, then flips pendingUpdate.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkRunnable170889 implements Runnable {
  final Radio170889 activity;

  BlinkRunnable170889(Radio170889 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void run() {
    boolean off = false;
    if(this.activity.timeCurrentView != null) {
      if(this.activity.pendingUpdate) {
        this.activity.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
      }

      // off is never reassigned, so this is a plain negation.
      this.activity.pendingUpdate = !this.activity.pendingUpdate ? true : off;
    }
  }
}
