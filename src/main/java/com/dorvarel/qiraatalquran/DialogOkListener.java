package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final Radio170897 radio;

    DialogOkListener(final Radio170897 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog,
            int which) {
        // Pressing the button clears showingTrackInfo, as the cancel path in DialogCancelListener170897
        // does.
        radio.showingTrackInfo = false;
    }
}
