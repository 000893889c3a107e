/*
 * Copies the audio service's position into the seek bar, if there is one, and into the
 * current-time text. It then reposts the activity's progressRunnable one second later while the
 * service is still playing, so the refresh loop ends on its own when playback stops. Nothing
 * happens while audioService is null.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdater170910 implements Runnable {
    final Radio170910 activity;

    ProgressUpdater170910(Radio170910 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        if (this.activity.audioService == null) {
            return;
        }

        if (this.activity.seekBar != null) {
            int position = this.activity.audioService.getPosition();
            // A position of -1 shows as 0:00, though the seek bar is still given -1.
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setTimeCurrent(TimeFormatter.format(position));
            } else {
                this.activity.seekBar.setProgress(position);
                this.activity.setTimeCurrent("0:00");
            }
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000);
            }
        } else {
            Radio170910.refreshServiceState();
            int position = this.activity.audioService.getPosition();
            if (position != -1) {
                this.activity.setTimeCurrent(TimeFormatter.format(position));
            } else {
                this.activity.setTimeCurrent("0:00");
            }
            if (this.activity.audioService.isPlaying()) {
                // Without a seek bar, the repost goes through timeCurrentView, which must not be
                // null here.
                this.activity.timeCurrentView.postDelayed(this.activity.progressRunnable, 1000);
            }
        }

    }
}
