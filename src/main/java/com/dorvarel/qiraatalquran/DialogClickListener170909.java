/*
 * Clears showingTrackInfo on Radio170909 when any button of the dialog is pressed, pairing with
 * DialogCancelListener170909 for cancellation.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogClickListener170909 implements DialogInterface.OnClickListener {
    final Radio170909 radio;

    DialogClickListener170909(Radio170909 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
