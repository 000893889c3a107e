/*
 * Scrolls the given ScrollView to the activity's saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
  final Radio170892 activity;
  final ScrollView scrollView;

  ScrollRunnable(Radio170892 aRadio170892, ScrollView aScrollView) {
    this.activity = aRadio170892;
    this.scrollView = aScrollView;
  }
  
  @Override
  public final void run() {
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
