package com.dorvarel.qiraatalquran;

import android.view.View;

/**
 * Each run flips timeCurrentView between visible and invisible, using dialogVisible as the blink phase.
 */
final class ProgressTimerCallback170896 implements Runnable
{
   final Radio170896 radio;
   
   ProgressTimerCallback170896(final Radio170896 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void run()
   {
      if (radio.timeCurrentView != null)
      {
         if (radio.dialogVisible)
         {
            radio.timeCurrentView.setVisibility(View.VISIBLE);
         }
         else
         {
            radio.timeCurrentView.setVisibility(View.INVISIBLE);
         }
         
         // Flipped after use, so the next run shows the opposite state. Nothing changes while
         // timeCurrentView is null.
         radio.dialogVisible = (!(radio.dialogVisible));
      }
   }
}
