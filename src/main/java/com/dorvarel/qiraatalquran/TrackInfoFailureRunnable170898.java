/*
 * Removes dialog 3 from the Radio170898 screen, then shows the unable-to-get-track-info message as
 * a toast.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class TrackInfoFailureRunnable170898 implements Runnable {
    final Radio170898 radio;

    TrackInfoFailureRunnable170898(final Radio170898 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
