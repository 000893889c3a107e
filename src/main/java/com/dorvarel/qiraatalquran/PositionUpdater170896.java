/*
 * Refreshes the position display of Radio170896 from its audioService on each run. While playback
 * continues, it reposts the activity's progressRunnable one second later, so the loop only keeps
 * itself going during playback. Nothing happens while audioService is null.
 */
package com.dorvarel.qiraatalquran;

final class PositionUpdater170896 implements Runnable
{
   final Radio170896 radio;
   
   PositionUpdater170896(final Radio170896 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void run()
   {
      if (radio.audioService != null)
      {
         if (radio.seekBar != null)
         {
            int position = radio.audioService.getPosition();
            
            // A position of -1 is shown as "0:00" instead of being formatted, and the seek bar
            // still receives the raw -1.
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
            
            // Because it reposts only while playing, a pause ends the loop, and progressRunnable
            // must be posted again to resume.
            if (radio.audioService.isPlaying())
            {
               radio.seekBar.postDelayed(radio.progressRunnable, 1000);
            }
         }
         else
         {
            // Without a seek bar only the time text is updated, and the repost goes through
            // timeCurrentView.
            int position = radio.audioService.getPosition();
            
            if (position != -1)
            {
               radio.setTimeText(TimeFormatter.format(position));
            }
            else
            {
               radio.setTimeText("0:00");
            }
            
            if (radio.audioService.isPlaying())
            {
               radio.timeCurrentView.postDelayed(radio.progressRunnable, 1000);
            }
         }
      }
   }
}
