package com.dorvarel.qiraatalquran;

/**
 * Updates the seek bar and elapsed-time text from the playback position. While the service is
 * playing, it posts the radio's time-update task again one second later, so updates stop on their
 * own once playback stops.
 */
final class ProgressUpdater implements Runnable {
	ProgressUpdater(Radio170886 r) {
		radio = r;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int position = radio.audioService.getPosition();
				// A position of -1 shows "0:00", and that -1 is still passed to the seek bar.
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setCurrentTime(TimeFormatter.format(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setCurrentTime("0:00");
				}
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.timeUpdateTask, 1000L);
			} else {
				Radio170886.logState();
				int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.setCurrentTime(TimeFormatter.format(position));
				} else {
					radio.setCurrentTime("0:00");
				}
				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.timeUpdateTask, 1000L);
			}
		}
		return;
	}

	final Radio170886 radio;
}
