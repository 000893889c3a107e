/*
 * Resets the activity's showingTrackInfo flag when the dialog it is attached to is cancelled
 * rather than closed by a button.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener170910 implements DialogInterface.OnCancelListener {
    final Radio170910 radio;

    DialogCancelListener170910(Radio170910 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
