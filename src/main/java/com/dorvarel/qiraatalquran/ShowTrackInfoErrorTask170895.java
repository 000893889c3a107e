package com.dorvarel.qiraatalquran;

import android.widget.Toast;

/**
 * Named Runnable to show "unable to get track info" error.
 */
final class ShowTrackInfoErrorTask170895 implements Runnable {
    final Radio170895 radio;

    ShowTrackInfoErrorTask170895(final Radio170895 radio) {
        this.radio = radio;
    }

    /**
     * Closes dialog 3 and shows a long toast; showingTrackInfo is left untouched.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
