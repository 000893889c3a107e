/*
 * Resets a scroll view to horizontal offset zero and the activity's stored vertical offset
 * whenever the task runs.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnable170893 implements Runnable {
  /**
   * Kept so the offset is read when run executes, not when this task is built.
   */
  final Radio170893 activity;
  final ScrollView scrollView;

  ScrollRunnable170893(Radio170893 aRadio170893, ScrollView aScrollView) {
    this.activity = aRadio170893;
    this.scrollView = aScrollView;
  }
  
  @Override
  public final void run() {
    // Restores the saved vertical offset trackInfoScrollY.
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
