package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Cancels the pending loader task when the busy dialog is cancelled. */
final class CancelTaskDialogListenerLegacy implements DialogInterface.OnCancelListener {
  final Radio170900 radio;

  CancelTaskDialogListenerLegacy(Radio170900 activity) {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no loader task this does nothing, not even removing dialog 3.
    if (radio.loaderTask != null) {
      // The task is cancelled while loaderTask still refers to it, before resetLoader runs.
      radio.loaderTask.cancel(true);
      Radio170900.resetLoader(radio);
      Radio170900.clearTrackInfo(radio);
      radio.removeDialog(3);
    }
  }
}
