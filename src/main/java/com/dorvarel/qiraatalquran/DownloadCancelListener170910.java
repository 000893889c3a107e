/*
 * When a dialog is cancelled while trackInfoLoaderTask is set, it cancels that task with
 * interruption allowed, hides and resets the activity's track info, and removes dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DownloadCancelListener170910 implements DialogInterface.OnCancelListener {
    final Radio170910 radio;

    DownloadCancelListener170910(Radio170910 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoLoaderTask != null) {
            radio.trackInfoLoaderTask.cancel(true);
            Radio170910.hideTrackInfo(radio);
            Radio170910.resetTrackInfo(radio);
            radio.removeDialog(3);
        }
    }
}
