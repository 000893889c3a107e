/*
 * Clears the Radio170899 screen's showingTrackInfo flag when any button of the dialog it listens
 * to is clicked.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class TrackInfoOkListener170899 implements DialogInterface.OnClickListener
{
   final Radio170899 radio;
   
   TrackInfoOkListener170899(final Radio170899 radio)
   {
      this.radio = radio;
   }
   
   @Override
   public final void onClick(final DialogInterface dialog, final int which)
   {
      radio.showingTrackInfo = false;
   }
}
