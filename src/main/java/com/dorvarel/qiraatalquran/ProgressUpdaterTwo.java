/*
 * Refreshes Radio170892's seek bar and time display from audioService.getPosition(), formatting
 * through the static helpers. While playing, it posts timeUpdater again after 1000 ms.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdaterTwo implements Runnable
{
	final Radio170892 radio;
	
	ProgressUpdaterTwo(Radio170892 radio) { this.radio = radio; }
	

	public final void run()
	{
		if(radio.audioService != null)
		{
			if(radio.seekBar != null)
			{
				int pos = radio.audioService.getPosition();
				// For -1 the seek bar receives -1 unchanged, while the shown time falls back to
				// "0:00".
				if(pos != -1)
				{
					radio.seekBar.setProgress(pos);
					Radio170892.showTime(radio, Radio170892.formatTime(pos));
				}
				else
				{
					radio.seekBar.setProgress(pos);
					Radio170892.showTime(radio, "0:00");
				}
				
				// Stopping playback ends the chain, since nothing re-posts once isPlaying() is
				// false.
				if(radio.audioService.isPlaying())
				{
					radio.seekBar.postDelayed(radio.timeUpdater, 1000);
				}
			}
			else
			{
				Radio170892.isPositionLogging();
				
				// With no seek bar, only the time text changes, and currentTimeView carries the
				// next post, so it must exist here.
				int pos = radio.audioService.getPosition();
				if(pos != -1)
				{
					Radio170892.showTime(radio, Radio170892.formatTime(pos));
				}
				else
				{
					Radio170892.showTime(radio, "0:00");
				}
				
				if(radio.audioService.isPlaying())
				{
					radio.currentTimeView.postDelayed(radio.timeUpdater, 1000);
				}
			}
		}
	}
}
