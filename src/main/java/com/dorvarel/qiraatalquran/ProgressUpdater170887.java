/*
 * Refreshes Radio170887's seek bar and time text from audioService's position through the static
 * setTimeText helper, and reposts timeTicker one second later while audio plays. Nothing runs or
 * reposts if audioService is null.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdater170887 implements Runnable {
	ProgressUpdater170887(Radio170887 r) {
		radio = r;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.seekBar.setProgress(position);
					Radio170887.setTimeText(radio, TimeFormatter.format(position));
				} else {
					radio.seekBar.setProgress(position);
					Radio170887.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.timeTicker, 1000L);
			} else {
				// Without a seek bar, logState is called first and the repost goes through
				// timeCurrentView.
				Radio170887.logState();
				int position = radio.audioService.getPosition();
				if (position != -1) {
					Radio170887.setTimeText(radio, TimeFormatter.format(position));
				} else {
					Radio170887.setTimeText(radio, "0:00");
				}
				if (radio.audioService.isPlaying())
					radio.timeCurrentView.postDelayed(radio.timeTicker, 1000L);
			}
		}
		return;
	}

	final Radio170887 radio;
}
