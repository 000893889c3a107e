/*
 * Refreshes Radio170909's progress display: each run reads audioService's position, sets the seek
 * bar and time text, and posts progressUpdater again after 1000 ms while audio is playing. The
 * loop ends once playback stops.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdater170909 implements Runnable {
    final Radio170909 activity;

    ProgressUpdater170909(Radio170909 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        // Returning early here also skips the repost, so a null audioService stops the loop.
        if (this.activity.audioService == null) {
            return;
        }

        if (this.activity.seekBar != null) {
            final int position = this.activity.audioService.getPosition();
            // -1 stands for no position: the text shows "0:00" and the seek bar receives -1.
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setTimeText(TimeFormatter.format(position));
            } else {
                this.activity.seekBar.setProgress(position);
                this.activity.setTimeText("0:00");
            }

            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000l);
            }
        } else {
            // Without a seek bar the loop runs on the time view.
            final int position = this.activity.audioService.getPosition();
            if (position != -1) {
                this.activity.setTimeText(TimeFormatter.format(position));
            } else {
                this.activity.setTimeText("0:00");
            }

            if (this.activity.audioService.isPlaying()) {
                this.activity.timeCurrentView.postDelayed(this.activity.progressUpdater, 1000l);
            }
        }
    }
}
