/*
 * Runnable that replaces dialog 3 with dialog 2 for an item whose metadata could not be read. It
 * clears the pending item and track task and fills title and description from the item. The other
 * fields are blanked and scroll is reset to the top.
 */
package com.dorvarel.qiraatalquran;

final class IoErrorPoster implements Runnable
{
   final Radio170899 radio;
   final AudioItem item;
   
   IoErrorPoster(final Radio170899 radio, final AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.pendingItem = null;
      radio.trackTask = null;
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
