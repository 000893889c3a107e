package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Resets state when dialog is dismissed by cancel. */
final class DismissCancelListenerLegacy implements DialogInterface.OnCancelListener {
  final Radio170896 radio;

  DismissCancelListenerLegacy(Radio170896 activity) {
    radio = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Clears the flag the track info code sets before showDialog(2).
    radio.showingTrackInfo = false;
  }
}
