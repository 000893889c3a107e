/*
 * Removes dialog 3 from the Radio170909 screen, held in the activity field, then shows the
 * unable-to-get-track-info message as a long toast.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class TrackInfoErrorToast170909 implements Runnable {
    final Radio170909 activity;

    TrackInfoErrorToast170909(Radio170909 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
