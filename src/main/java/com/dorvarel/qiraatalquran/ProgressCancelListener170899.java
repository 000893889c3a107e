/*
 * When the progress dialog of Radio170899 is cancelled, stops the running trackTask with
 * cancel(true), drops it and its pendingItem, and removes dialog 3. Without a task, nothing
 * changes.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class ProgressCancelListener170899 implements DialogInterface.OnCancelListener
{
   final Radio170899 radio;
   
   ProgressCancelListener170899(final Radio170899 radio)
   {
      this.radio = radio;
   }
   
   @Override
   public final void onCancel(final DialogInterface dialog)
   {
      if (radio.trackTask != null)
      {
         radio.trackTask.cancel(true);
         radio.trackTask = null;
         radio.pendingItem = null;
         radio.removeDialog(3);
      }
   }
}
