package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DialogOkListener170898 implements DialogInterface.OnClickListener {
    final Radio170898 radio;

    DialogOkListener170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog,
            int which) {
        // Pressing the button clears showingTrackInfo, as the cancel path in
        // DialogCancelListener170898 does.
        radio.showingTrackInfo = false;
    }
}
