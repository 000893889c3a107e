package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Resets state when dialog is dismissed by cancel. */
final class InfoCancelListener170908 implements DialogInterface.OnCancelListener {
  final Radio170908 radio;

  InfoCancelListener170908(Radio170908 activity) {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Clears the flag the track info code sets before showDialog(2).
    radio.showingTrackInfo = false;
  }
}
