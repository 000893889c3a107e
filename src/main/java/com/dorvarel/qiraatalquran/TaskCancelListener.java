/*
 * On dialog cancel, a running track info task is cancelled with interruption, the task and pending
 * item are cleared, and dialog 3 is removed. With no task, nothing happens.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

/**
 * Dialog cancel listener for {@link Radio170894}.
 */
final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio170894 radio;

    TaskCancelListener(final Radio170894 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            radio.trackInfoTask = null;
            radio.pendingTrackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
