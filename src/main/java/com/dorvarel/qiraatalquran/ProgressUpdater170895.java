/*
 * Periodic refresh for Radio170895: reads audioService's position, formats it with
 * Radio170895.formatTime, and shows it through the static showTime helper. It then reposts
 * positionUpdater after 1000 ms while audio plays. With audioService null it does nothing and the
 * loop ends.
 */
package com.dorvarel.qiraatalquran;

/**
 * Timer/progress updater for {@link Radio170895}.
 */
final class ProgressUpdater170895 implements Runnable {
    final Radio170895 radio;

    ProgressUpdater170895(final Radio170895 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                final int pos = radio.audioService.getPosition();
                // -1 is passed on as "0:00" without formatting, and the seek bar still receives
                // -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    Radio170895.showTime(radio, Radio170895.formatTime(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    Radio170895.showTime(radio, "0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
                }
            } else {
                // With no seek bar, isRadio is called before the position is read, and
                // currentTimeView carries the repost.
                Radio170895.isRadio();
                final int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    Radio170895.showTime(radio, Radio170895.formatTime(pos));
                } else {
                    Radio170895.showTime(radio, "0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
                }
            }
        }
    }
}
