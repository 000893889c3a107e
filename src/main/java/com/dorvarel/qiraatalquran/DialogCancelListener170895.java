/*
 * Clears showingTrackInfo on Radio170895 when the dialog is cancelled, so the activity stops
 * counting the track info as shown; InfoCallback170895 sets it back to true.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * OnCancelListener for {@link Radio170895}.
 */
final class DialogCancelListener170895 implements DialogInterface.OnCancelListener {
    final Radio170895 radio;

    DialogCancelListener170895(final Radio170895 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
