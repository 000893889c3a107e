package com.dorvarel.qiraatalquran;

/**
 * Shows the service's playback position and reposts itself every second while playing.
 */
final class TimeTickRunnable implements Runnable
{
   final Radio170908 radio;
   
   TimeTickRunnable(final Radio170908 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void run()
   {
      if (radio.audioService != null)
      {
         int position = radio.audioService.getPosition();
         
         // A position of -1 shows "0:00" as the time, while the seek bar still receives -1.
         if (radio.seekBar != null)
         {
            radio.seekBar.setProgress(position);
         }
         radio.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
         
         // The repost happens only while playing, so the loop ends when playback stops and must
         // be posted again to restart. Without a seek bar it goes through currentTimeView.
         if (radio.audioService.isPlaying())
         {
            if (radio.seekBar != null)
            {
               radio.seekBar.postDelayed(radio.timeTicker, 1000);
            }
            else
            {
               radio.currentTimeView.postDelayed(radio.timeTicker, 1000);
            }
         }
      }
   }
}
