package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * OnCancelListener for {@link Radio170894}.
 */
final class DialogCancelListener170894 implements DialogInterface.OnCancelListener {
    final Radio170894 radio;

    DialogCancelListener170894(final Radio170894 radio) {
        this.radio = radio;
    }

    /**
     * Clears showingTrackInfo on cancel; a button press is handled by DialogClickListener170894.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
