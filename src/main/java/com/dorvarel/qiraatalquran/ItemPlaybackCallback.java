/*
 * Listener for a fetch about one item. A loaded result goes to radio.showTrackInfo together with
 * that item. An error only records its message in lastHtml, and only for two codes.
 */
package com.dorvarel.qiraatalquran;

final class ItemPlaybackCallback implements HtmlFetchListener
{
   final Radio170899 radio;
   final AudioItem item;
   
   ItemPlaybackCallback(final Radio170899 caller, final AudioItem object1)
   {
      radio = caller;
      item = object1;
   }
   
   @Override
   public final void onTrackLoaded(final TrackMetadata metadata)
   {
      radio.showTrackInfo(item, metadata);
   }
   
   @Override
   public final void onError(final String errorMessage, final int errno)
   {
      String message = "onError: " + errno + " for: " + errorMessage;
      
      switch (errno)
      {
         // As ints these codes are -1 and -3. Only they keep the message; any other code leaves
         // lastHtml unchanged.
         case 0xFFFFFFFF:
         case 0xFFFFFFFD:
            radio.lastHtml = errorMessage;
            break;
      }
   }
}
