/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text; both calls touch
 * the UI, so it must run on the UI thread.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class TrackInfoErrorToast170910 implements Runnable {
    final Radio170910 activity;

    TrackInfoErrorToast170910(Radio170910 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
