/*
 * Handles loaded info for one item. It closes dialog 3, clears pendingItem and trackTask, and
 * fills the radio's track-info fields. It then opens dialog 2 with the scroll reset to the top.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoDownloadCallback implements InfoListener
{
   final Radio170899 radio;
   final AudioItem item;
   
   TrackInfoDownloadCallback(final Radio170899 caller, final AudioItem object1)
   {
      radio = caller;
      item = object1;
   }
   
   @Override
   public final void onInfoLoaded(final TrackInfo trackMetadata)
   {
      radio.removeDialog(3);
      radio.pendingItem = null;
      radio.trackInfoTitle = item.getTitle();
      
      // Null metadata still shows the dialog, with artist, album and year empty. Title and
      // description always come from the item.
      if (trackMetadata != null)
      {
         radio.trackInfoArtist = trackMetadata.getArtist();
         radio.trackInfoAlbum = trackMetadata.getAlbum();
         radio.trackInfoYear = trackMetadata.getYear();
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      // All info fields, including the blank Shoutcast one, are written before showDialog(2), so
      // none keeps a value from an earlier item.
      radio.trackTask = null;
      radio.showDialog(2);
   }
}
