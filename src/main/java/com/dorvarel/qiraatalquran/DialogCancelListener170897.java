/*
 * Clears showingTrackInfo on Radio170897 when its dialog is cancelled, so the activity stops
 * counting the info as shown.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener170897 implements DialogInterface.OnCancelListener {
    final Radio170897 radio;

    DialogCancelListener170897(final Radio170897 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
