/*
 * Keeps Radio170902's seek bar and time text in step with audioService's position, rescheduling
 * progressRunnable every 1000 ms while audio plays. Once playback stops or audioService is null,
 * the loop ends.
 */
package com.dorvarel.qiraatalquran;

/**
 * Runnable for progress update based on time.
 */
final class ProgressUpdateRunnable170902 implements Runnable
{
	final Radio170902 radio;
	
	ProgressUpdateRunnable170902(Radio170902 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		if (radio.audioService != null)
		{
			if (radio.seekBar != null)
			{
				int position = radio.audioService.getPosition();
				// -1 shows "0:00", and the seek bar still takes -1.
				if (position != -1)
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				if (radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.progressRunnable, 1000);
			}
			else
			{
				// With no seek bar, syncPlaybackState runs before the position is read, and
				// currentTimeView carries the repost.
				Radio170902.syncPlaybackState();
				int position = radio.audioService.getPosition();
				if (position != -1)
					radio.setTimeText(TimeFormatter.format(position));
				else
					radio.setTimeText("0:00");
				if (radio.audioService.isPlaying())
					radio.currentTimeView.postDelayed(radio.progressRunnable, 1000);
			}
		}
	}
}
