package com.dorvarel.qiraatalquran;

import android.widget.ScrollView;

/** Restores the saved scroll position of the track info ScrollView. */
final class ScrollToPositionRunnableLegacy implements Runnable {
  final Radio170896 radio;
  final ScrollView scrollView;

  ScrollToPositionRunnableLegacy(
      Radio170896 activity,
      ScrollView view) {
    radio = activity;
    scrollView = view;
  }

  @Override
  public final void run() {
    // Reads trackInfoScrollY when run, not when constructed; the horizontal offset is always 0.
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }
}
