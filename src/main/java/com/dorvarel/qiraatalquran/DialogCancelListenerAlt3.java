package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListenerAlt3 implements DialogInterface.OnCancelListener {
    final Radio170898 radio;

    DialogCancelListenerAlt3(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog by back or an outside touch also clears showingTrackInfo.
        radio.showingTrackInfo = false;
    }
}
