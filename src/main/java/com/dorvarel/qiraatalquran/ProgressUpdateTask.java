/*
 * Reads the service position and writes it to the seek bar, when one exists, and to the time text.
 * It reposts the activity's positionUpdater a second later only while the service is playing, so
 * the updates stop on their own once playback pauses or ends.
 */
package com.dorvarel.qiraatalquran;

// Shows the playback position and reschedules itself every second while playing.

final class ProgressUpdateTask implements Runnable {
	
	ProgressUpdateTask(Radio170890 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        // With no service bound nothing is shown and nothing is reposted.
        if (radio.audioService != null)
        {
	        if (radio.seekBar != null)
	        {
	        	int pos = radio.audioService.getPosition();
	        	// -1 means no position is known
	        	if (pos != -1)
	        	{
	        		radio.seekBar.setProgress(pos);
	        		radio.setTimeText(TimeFormatter.format(pos));
	        	}
	        	else
	        	{
	        		radio.seekBar.setProgress(pos);
	        		radio.setTimeText("0:00");
	        	}
	        	
	        	if (radio.audioService.isPlaying())
	       			radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
	        }
	        else
	        {
	  		int pos = radio.audioService.getPosition();
	  		if (pos != -1)
	  			radio.setTimeText(TimeFormatter.format(pos));
	  		else
	  			radio.setTimeText("0:00");
	        // Without a seek bar the repost goes through currentTimeView, so that view must be
	        // present when a service is playing.
	        if (radio.audioService.isPlaying())
	        	radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
	        }
        }
	}

	final Radio170890 radio;
}
