package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * Clears the activity's showingTrackInfo flag when a button of the track-info dialog is clicked.
 */
final class DismissFlagClickListener implements DialogInterface.OnClickListener {
  final Radio170893 activity;

  DismissFlagClickListener(Radio170893 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.activity.showingTrackInfo = false;
  }
}
