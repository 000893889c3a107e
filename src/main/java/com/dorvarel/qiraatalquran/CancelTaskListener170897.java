/*
 * When the dialog is cancelled and infoLoader exists, cancels it with interruption, calls the
 * screen's clearTrackInfo and stopInfoTask helpers in that order, then removes managed dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelTaskListener170897 implements DialogInterface.OnCancelListener {
    final Radio170897 radio;

    CancelTaskListener170897(final Radio170897 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.infoLoader != null) {
            radio.infoLoader.cancel(true);

            Radio170897.clearTrackInfo(radio);

            Radio170897.stopInfoTask(radio);

            radio.removeDialog(3);
        }
    }
}
