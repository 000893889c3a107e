/*
 * Reads the audio service's position into the seek bar and the time text. While the service is
 * playing, it posts radio.positionUpdater again one second later, so the updates stop once
 * playback stops.
 */
package com.dorvarel.qiraatalquran;

final class Radio170906ProgressUpdater implements Runnable {
	final Radio170906 radio;

	Radio170906ProgressUpdater(Radio170906 radio) {
		this.radio = radio;
	}

	public final void run() {
        if (radio.audioService != null) {
        	if (radio.seekBar != null) {
	            int pos = radio.audioService.getPosition();
	            // A position of -1 shows "0:00", but the seek bar still receives -1.
	            if (pos != -1) {
	                radio.seekBar.setProgress(pos);
	                radio.setTimeText(TimeFormatter.format(pos));
	            } else {
	                radio.seekBar.setProgress(pos);
	                radio.setTimeText("0:00");
	            }
	            
	            if(radio.audioService.isPlaying()){
	            	radio.seekBar.postDelayed(radio.positionUpdater, 1000);
	            }
        	} else {
        		// Without a seek bar the repost goes through timeView, which is used here without
        		// a null check.
        		int pos = radio.audioService.getPosition();
	            if (pos != -1) {
	                radio.setTimeText(TimeFormatter.format(pos));
	            } else {
	                radio.setTimeText("0:00");
	            }
	            
	            if(radio.audioService.isPlaying()){
	            	radio.timeView.postDelayed(radio.positionUpdater, 1000);
	            }
        	}
        }
	}
}
