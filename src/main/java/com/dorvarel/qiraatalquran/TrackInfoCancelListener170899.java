/*
 * Clears the Radio170899 screen's showingTrackInfo flag when the dialog it listens to is
 * cancelled; TrackInfoOkListener170899 clears it on a click.
 */
package com.dorvarel.qiraatalquran;

import android.content.DialogInterface;

final class TrackInfoCancelListener170899 implements DialogInterface.OnCancelListener
{
   final Radio170899 radio;
   
   TrackInfoCancelListener170899(final Radio170899 radio)
   {
      this.radio = radio;
   }
   
   @Override
   public final void onCancel(final DialogInterface dialog)
   {
      radio.showingTrackInfo = false;
   }
}
