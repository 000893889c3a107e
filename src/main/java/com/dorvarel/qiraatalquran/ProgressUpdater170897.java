/*
 * Each run reads Radio170897's audioService position into the seek bar and time text. While audio
 * is playing, it posts positionUpdater again after 1000 ms, so the refresh continues only during
 * playback. Nothing happens while audioService is null.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdater170897 implements Runnable {
    final Radio170897 radio;

    ProgressUpdater170897(Radio170897 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int pos = radio.audioService.getPosition();
                // -1 shows "0:00" and still goes to the seek bar as -1.
                if (pos != -1) {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.seekBar.setProgress(pos);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000);
                }
            } else {
                // With no seek bar, logStatus runs first and timeCurrentView carries the repost.
                Radio170897.logStatus();
                int pos = radio.audioService.getPosition();
                if (pos != -1) {
                    radio.setTimeText(TimeFormatter.format(pos));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000);
                }}}}}
