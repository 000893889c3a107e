/*
 * When the dialog is cancelled and trackInfoTask exists, cancels it with interruption, calls the
 * screen's clearTrackInfo and stopInfoTask helpers in that order, then removes managed dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class CancelTaskListener170898 implements DialogInterface.OnCancelListener {
    final Radio170898 radio;

    CancelTaskListener170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);

            Radio170898.clearTrackInfo(radio);

            Radio170898.stopInfoTask(radio);

            radio.removeDialog(3);
        }
    }
}
