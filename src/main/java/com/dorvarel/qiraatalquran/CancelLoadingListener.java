/*
 * Handles cancelling the loading dialog. When a track-info task is pending, it cancels the task
 * with interruption allowed, clears the task and track info, and removes dialog 3. With no pending
 * task nothing happens.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {
  final Radio170887 activity;

  CancelLoadingListener(Radio170887 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog) {
    if(this.activity.pendingTask != null) {
      this.activity.pendingTask.cancel(true);
      Radio170887.releaseTrackInfoTask(this.activity);
      Radio170887.clearTrackInfo(this.activity);
      this.activity.removeDialog(3);
      return;
    }
  }
}
