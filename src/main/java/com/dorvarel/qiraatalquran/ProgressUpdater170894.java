/*
 * Periodic refresh for Radio170894: each run reads audioService's position, formats it with
 * Radio170894.formatTime rather than TimeFormatter, shows it on the seek bar and time text, and
 * reposts positionUpdater after 1000 ms while audio is playing. A null audioService stops the
 * loop.
 */
package com.dorvarel.qiraatalquran;

/**
 * Timer/progress updater for {@link Radio170894}.
 */
final class ProgressUpdater170894 implements Runnable {
    final Radio170894 radio;

    ProgressUpdater170894(final Radio170894 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                final int pos = radio.audioService.getPosition();
                // -1 is shown as "0:00" without formatting, and the seek bar still receives -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(Radio170894.formatTime(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                // With no seek bar, showsElapsedTime is called first and the repost is posted on
                // timeCurrentView.
                Radio170894.showsElapsedTime();
                final int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(Radio170894.formatTime(pos));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
