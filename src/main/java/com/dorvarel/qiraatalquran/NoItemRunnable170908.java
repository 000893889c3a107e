package com.dorvarel.qiraatalquran;

/**
 * Runnable that shows an error toast when track info could not be loaded.
 */
final class NoItemRunnable170908 implements Runnable {
  final Radio170908 radio;

  NoItemRunnable170908(Radio170908 activity) {
    radio = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed before the long toast appears.
    radio.removeDialog(3);
    android.widget.Toast.makeText(radio, 
        R.string.unable_to_get_track_info, 
        android.widget.Toast.LENGTH_LONG).show();
  }
}
