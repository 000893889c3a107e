package com.dorvarel.qiraatalquran;

final class ProgressUpdater4 implements Runnable {
    final Radio170909 activity;

    ProgressUpdater4(Radio170909 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        // With no bound service nothing updates and the loop is not rescheduled.
        if (this.activity.audioService == null) {
            return;
        }

        if (this.activity.seekBar != null) {
            final int position = this.activity.audioService.getCurrentPosition();
            // For -1 the seek bar still receives -1, but the text falls back to "0:00".
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                Radio170909.setTimeText(this.activity, Radio170909.formatTime(position));
            } else {
                this.activity.seekBar.setProgress(position);
                Radio170909.setTimeText(this.activity, "0:00");
            }

            // Reposts itself every second only while playing, so pausing or stopping ends the
            // loop.
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000l);
            }
        } else {
            // Without a seek bar the service state is refreshed first and the loop runs on the
            // time view.
            Radio170909.refreshServiceState();

            final int position = this.activity.audioService.getCurrentPosition();
            if (position != -1) {
                Radio170909.setTimeText(this.activity, Radio170909.formatTime(position));
            } else {
                Radio170909.setTimeText(this.activity, "0:00");
            }

            if (this.activity.audioService.isPlaying()) {
                this.activity.timeCurrentView.postDelayed(this.activity.progressUpdater, 1000l);
            }
        }
    }
}
