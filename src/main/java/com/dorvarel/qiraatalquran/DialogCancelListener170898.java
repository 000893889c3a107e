/*
 * Clears showingTrackInfo on Radio170898 when the dialog is cancelled; DialogOkListener170898
 * clears it when the button is pressed.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogCancelListener170898 implements DialogInterface.OnCancelListener {
    final Radio170898 radio;

    DialogCancelListener170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
