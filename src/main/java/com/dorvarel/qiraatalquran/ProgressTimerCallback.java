package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Each run flips timeView between visible and invisible, using cacheServiceBound as the blink phase.
 */
final class ProgressTimerCallback implements Runnable
{
   final Radio170899 radio;
   
   ProgressTimerCallback(final Radio170899 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void run()
   {
      if (radio.timeView != null)
      {
         if (radio.cacheServiceBound)
         {
            radio.timeView.setVisibility(View.VISIBLE);
         }
         else
         {
            radio.timeView.setVisibility(View.INVISIBLE);
         }
         
         // Flipped after use, so the next run shows the opposite state. Nothing changes while
         // timeView is null.
         radio.cacheServiceBound = (!(radio.cacheServiceBound));
      }
   }
}
