/*
 * Fills Radio170901's track info from the item alone: title and description come from the item,
 * and artist, album, year and Shoutcast text are empty. pendingTrackItem and loaderTask are
 * cleared before dialog 2 is shown.
 */
package com.dorvarel.qiraatalquran;

/**
 * Runnable that shows the track info dialog using only the item's own details.
 */
final class ShowTrackInfoRunnable170901 implements Runnable {
  final Radio170901 radio;
  final AudioItem item;

  ShowTrackInfoRunnable170901(
      Radio170901 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.pendingTrackItem = null;
    radio.loaderTask = null;
    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    // Starts the new content at the top.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
