/*
 * Updates Radio170891's seek bar and time text from the audio service position and re-posts
 * mUpdateTime a second later while playback continues.
 */
package com.dorvarel.qiraatalquran;

final class ProgressUpdaterOne implements Runnable
{
	final Radio170891 radio;
	
	ProgressUpdaterOne(Radio170891 radio) { this.radio = radio; }
	

	public final void run()
	{		
		if(radio.mAudioService != null)
		{
			if(radio.mSeekBar != null)
			{
				int pos = radio.mAudioService.getPosition();
				
				// A position of -1 still goes to the seek bar as-is, but the text shows "0:00".
				if(pos != -1)
				{
					radio.mSeekBar.setProgress(pos);
					radio.setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					radio.mSeekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}				
				
				// Once isPlaying() is false, no further post is made, so the one-second updates
				// stop.
				if(radio.mAudioService.isPlaying())
				{
					radio.mSeekBar.postDelayed(radio.mUpdateTime, 1000);
				}
			}
			else
			{
				
				// Without a seek bar, only the text is updated, and the repost uses
				// mTimeCurrentView, which must then be non-null.
				int pos = radio.mAudioService.getPosition();
				
				if(pos != -1)
				{
					radio.setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					radio.setTimeText("0:00");
				}
				
				if(radio.mAudioService.isPlaying())
				{
					radio.mTimeCurrentView.postDelayed(radio.mUpdateTime, 1000);
				}
			}
		}
	}
}
