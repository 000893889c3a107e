package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * OnClickListener for the OK button of the track info dialog in {@link Radio170895}.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {
    final Radio170895 radio;

    PositiveClickListener(final Radio170895 radio) {
        this.radio = radio;
    }

    /**
     * Clears showingTrackInfo when the button is clicked.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        radio.showingTrackInfo = false;
    }
}
