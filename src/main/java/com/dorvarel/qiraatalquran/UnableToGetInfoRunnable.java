/*
 * Closes loading dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
  final Radio170893 activity;

  UnableToGetInfoRunnable(Radio170893 aThis) {
    this.activity = aThis;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
