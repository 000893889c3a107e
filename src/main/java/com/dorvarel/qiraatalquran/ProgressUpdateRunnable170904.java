/*
 * Drives the elapsed-time display of Radio170904: each run reads audioService's position, sets the
 * seek bar and time text, and reposts progressUpdater after 1000 ms while audio is playing. A
 * paused or stopped player ends the loop.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdateRunnable170904 implements Runnable
{
	
	final Radio170904 radio;

	ProgressUpdateRunnable170904(Radio170904 radio)
	{
		this.radio = radio;
	}
	
	public final void run()
	{
		if (radio.audioService != null)
		{
			if (radio.seekBar != null)
			{
				final int currentPosition = radio.audioService.getPosition();
				// -1 means no position, and the text then reads "0:00".
				if (currentPosition != -1)
				{
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					radio.seekBar.setProgress(currentPosition);
					radio.setTimeText("0:00");
				}
			
				if (radio.audioService.isPlaying())
				{
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
				}
			}
			else
			{
				// Without a seek bar, setupUiFromAudioService runs before the position is read,
				// and currentTimeView carries the repost.
				Radio170904.setupUiFromAudioService();
				int currentPosition = radio.audioService.getPosition();
				if (currentPosition != -1)
				{
					radio.setTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					radio.setTimeText("0:00");
				}
				
				if (radio.audioService.isPlaying())
				{
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
				}
			}
		}
		return;
	}

}
