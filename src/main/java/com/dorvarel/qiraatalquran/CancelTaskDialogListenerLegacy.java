package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Cancels the pending loader task when the busy dialog is cancelled. */
final class CancelTaskDialogListenerLegacy implements DialogInterface.OnCancelListener {
  final Radio170896 radio;

  CancelTaskDialogListenerLegacy(Radio170896 activity) {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // With no loader task this does nothing, not even removing dialog 3.
    if (radio.infoTask != null) {
      // The task is cancelled while infoTask still refers to it, before it is cleared.
      radio.infoTask.cancel(true);
      radio.infoTask = null;
      radio.pendingInfoItem = null;
      radio.removeDialog(3);
    }
  }
}
