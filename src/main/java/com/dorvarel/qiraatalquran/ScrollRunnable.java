package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
  final Radio170888 activity;
  final ScrollView scrollView;

  ScrollRunnable(Radio170888 aRadio170888, ScrollView aScrollView) {
    this.activity = aRadio170888;
    this.scrollView = aScrollView;
  }
  
  @Override
  public final void run() {
    // The horizontal offset is always 0. Only the saved vertical offset trackInfoScrollY is
    // restored.
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
