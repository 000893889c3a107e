package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
    final Radio170897 radio;

    DialogCancelListener3(final Radio170897 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog by back or an outside touch also clears showingTrackInfo.
        radio.showingTrackInfo = false;
    }
}
