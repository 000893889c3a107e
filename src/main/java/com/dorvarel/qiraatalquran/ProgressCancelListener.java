package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * OnCancelListener for the progress dialog in {@link Radio170895}.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio170895 radio;

    ProgressCancelListener(final Radio170895 radio) {
        this.radio = radio;
    }

    /**
     * Cancels the running track info task and forgets it and its item; without a task nothing
     * happens.
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            Radio170895.clearTrackInfoTask(radio);
            Radio170895.clearTrackInfoItem(radio);
            radio.removeDialog(3);
        }
    }
}
