/*
 * Clears showingTrackInfo on Radio170894 whenever a dialog button is pressed, whatever its index;
 * DialogCancelListener170894 covers the cancel path.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * DialogInterface.OnClickListener for {@link Radio170894}.
 */
final class DialogClickListener170894 implements DialogInterface.OnClickListener {
    final Radio170894 radio;

    DialogClickListener170894(final Radio170894 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
