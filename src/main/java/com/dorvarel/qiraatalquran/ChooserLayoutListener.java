/*
 * On every global layout pass, while c() returns true, dismisses what f() returns if the chooser
 * isn't shown, or otherwise shows it and reports visibility to a when a is set.
 */
package com.dorvarel.qiraatalquran;

import android.view.ViewTreeObserver;

/**
 * OnGlobalLayoutListener that keeps the chooser's popup in sync with the view's visibility.
 */
final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ActivityChooserView chooser;

  ChooserLayoutListener(ActivityChooserView view) {
    chooser = view;
  }

  @Override
  public final void onGlobalLayout() {
    if (chooser.c()) {
      if (!chooser.isShown()) {
        chooser.f().dismiss();
      } else {
        chooser.f().show();
        if (chooser.a != null) {
          chooser.a.subUiVisibilityChanged(true);
        }
      }
    }
  }
}
