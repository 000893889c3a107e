/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast on the radio
 * activity.
 */
package com.dorvarel.qiraatalquran;

import android.widget.Toast;

final class NoItemPoster implements Runnable
{
   final Radio170899 radio;
   
   NoItemPoster(final Radio170899 caller)
   {
      radio = caller;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
