/*
 * Clears showingTrackInfo on Radio170909 when the dialog is cancelled; a button press goes through
 * DialogClickListener170909 with the same effect.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener170909 implements DialogInterface.OnCancelListener {
    final Radio170909 radio;

    DialogCancelListener170909(Radio170909 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
