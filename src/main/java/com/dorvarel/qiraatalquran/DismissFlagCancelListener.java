/*
 * Clears the activity's showingTrackInfo flag when the track-info dialog is cancelled.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
  final Radio170893 activity;

  DismissFlagCancelListener(Radio170893 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog) {
    this.activity.showingTrackInfo = false;
  }
}
