/*
 * When a dialog is cancelled while trackInfoTask is set, it cancels that task with interruption
 * allowed, hides and resets the activity's track info, and removes dialog 3.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    final Radio170909 radio;

    DownloadCancelListener(Radio170909 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            Radio170909.hideTrackInfo(radio);
            Radio170909.resetTrackInfo(radio);
            radio.removeDialog(3);
        }
    }
}
