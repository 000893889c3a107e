package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Cancels the pending loader task when the busy dialog is cancelled. */
final class ProgressCancelListener170908 implements DialogInterface.OnCancelListener {
  final Radio170908 radio;

  ProgressCancelListener170908(Radio170908 activity) {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no loader task this does nothing, not even removing dialog 3.
    if (radio.infoLoadTask != null) {
      radio.infoLoadTask.cancel(true);
      radio.infoLoadTask = null;
      radio.pendingTrackItem = null;
      radio.removeDialog(3);
    }
  }
}
