/*
 * Scrolls the view to x 0 and the activity's trackInfoScrollY, read when run rather than when
 * constructed, so a value changed after posting is used.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class ScrollToPositionTask170887 implements Runnable {
  final Radio170887 activity;
  final ScrollView scrollView;

  ScrollToPositionTask170887(Radio170887 aRadio170887, ScrollView aScrollView) {
    this.activity = aRadio170887;
    this.scrollView = aScrollView;
  }
  
  @Override
  public final void run() {
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
