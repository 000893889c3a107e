/*
 * When the dialog is cancelled, a running infoTask is cancelled with interruption, it and
 * pendingTrackItem are cleared, and managed dialog 3 is removed; with no task nothing happens.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelTaskListener170893 implements DialogInterface.OnCancelListener {
  final Radio170893 activity;

  CancelTaskListener170893(Radio170893 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog) {
    if(this.activity.infoTask != null) {
      this.activity.infoTask.cancel(true);
      this.activity.infoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.removeDialog(3);
      return;
    }
  }
}
