/*
 * Scrolls the given ScrollView back to the activity's trackInfoScrollY offset, reading that field
 * when run rather than when constructed.
 */
package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

final class InfoScrollRunnable implements Runnable {
  final Radio170908 activity;
  final ScrollView scrollView;

  InfoScrollRunnable(Radio170908 aRadio170908, ScrollView aScrollView) {
    this.activity = aRadio170908;
    this.scrollView = aScrollView;
  }
  
  @Override
  public final void run() {
    // Restores the saved vertical offset trackInfoScrollY.
    this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
  }
}
