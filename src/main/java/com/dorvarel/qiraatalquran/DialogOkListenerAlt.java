package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogOkListenerAlt implements DialogInterface.OnClickListener {
    final Radio170898 radio;

    DialogOkListenerAlt(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog,
            int which) {
        // Pressing the button clears showingTrackInfo, as the cancel path in
        // DialogCancelListenerAlt3 does.
        radio.showingTrackInfo = false;
    }
}
