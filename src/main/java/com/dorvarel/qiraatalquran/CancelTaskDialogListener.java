package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Cancels the pending loader task when the busy dialog is cancelled. */
final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {
  final Radio170901 radio;

  CancelTaskDialogListener(Radio170901 activity) {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no loader task this does nothing, not even removing dialog 3.
    if (radio.loaderTask != null) {
      // The task is cancelled while loaderTask still refers to it, before resetLoader.
      radio.loaderTask.cancel(true);
      radio.loaderTask = null;
      radio.pendingTrackItem = null;
      radio.removeDialog(3);
    }
  }
}
