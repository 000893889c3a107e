package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/** Resets state when a dialog button is clicked. */
final class InfoOkListener170908 implements DialogInterface.OnClickListener {
  final Radio170908 radio;

  InfoOkListener170908(Radio170908 activity) {
    radio = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    // Any button clears the flag; whichButton is not checked.
    radio.showingTrackInfo = false;
  }
}
