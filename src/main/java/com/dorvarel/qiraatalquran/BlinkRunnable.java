/*
 * Blinks the current-time view: each run shows or hides it and flips the activity's busy flag, and
 * it does nothing while the view is null.
 */
package com.dorvarel.qiraatalquran;

import android.view.View;

final class BlinkRunnable implements Runnable {
  final Radio170893 activity;

  BlinkRunnable(Radio170893 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void run() {
    boolean off = false;
    if(this.activity.timeCurrentView != null) {
      if(this.activity.busy) {
        this.activity.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        this.activity.timeCurrentView.setVisibility(View.INVISIBLE);
      }

      // Same as busy = !busy: true becomes false and false becomes true, so the next run takes the
      // other branch.
      this.activity.busy = !this.activity.busy ? true : off;
    }
  }
}
