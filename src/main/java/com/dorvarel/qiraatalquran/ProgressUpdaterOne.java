package com.dorvarel.qiraatalquran;

final class ProgressUpdaterOne implements Runnable
{
	final RadioOne radio;
	
	ProgressUpdaterOne(RadioOne radio) { this.radio = radio; }
	

	/**
	 * Reposts itself every 1000 ms only while the service is playing, so a pause stops the
	 * updates.
	 */
	public final void run()
	{		
		if(radio.audioService != null)
		{
			if(radio.seekBar != null)
			{
				int pos = radio.audioService.getPosition();
				
				// A position of -1 is shown as 0:00.
				if(pos != -1)
				{
					radio.seekBar.setProgress(pos);
					radio.setTimeText(RadioOne.formatTime(pos));
				}
				else
				{
					radio.seekBar.setProgress(pos);
					radio.setTimeText("0:00");
				}				
				
				if(radio.audioService.isPlaying())
				{
					radio.seekBar.postDelayed(radio.positionUpdater, 1000);
				}
			}
			else
			{
				// Without a seek bar, currentTimeView posts the next update, so it must exist in
				// that case.
				RadioOne.logServiceState();
				
				int pos = radio.audioService.getPosition();
				
				if(pos != -1)
				{
					radio.setTimeText(RadioOne.formatTime(pos));
				}
				else
				{
					radio.setTimeText("0:00");
				}
				
				if(radio.audioService.isPlaying())
				{
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
				}
			}
		}
	}
}
