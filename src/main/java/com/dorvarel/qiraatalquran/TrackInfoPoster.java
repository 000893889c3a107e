/*
 * Runnable carrying one item and its metadata. It closes dialog 3, lets applyTrackMetadata fill
 * the info fields, resets scroll to the top, opens dialog 2 and sets the title from the item's
 * URI.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoPoster implements Runnable
{
   final Radio170899 radio;
   final AudioItem item;
   final TrackMetadata metadata;
   
   TrackInfoPoster(final Radio170899 caller, final AudioItem object1, final TrackMetadata object2)
   {
      radio = caller;
      item = object1;
      metadata = object2;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.applyTrackMetadata(item, metadata);
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      radio.setTrackTitle(item.getUri());
   }
}
