/*
 * Resets the activity's showingTrackInfo flag whenever any button of the dialog is pressed,
 * whichever button it was.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogClickListener170910 implements DialogInterface.OnClickListener {
    final Radio170910 radio;

    DialogClickListener170910(Radio170910 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
