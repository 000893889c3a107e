/*
 * Clears showingTrackInfo on Radio170896 whenever a dialog button is clicked; whichButton is not
 * read, so every button acts the same way.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Resets state when a dialog button is clicked. */
final class DialogClickDismissListenerLegacy implements DialogInterface.OnClickListener {
  final Radio170896 radio;

  DialogClickDismissListenerLegacy(Radio170896 activity) {
    radio = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    radio.showingTrackInfo = false;
  }
}
