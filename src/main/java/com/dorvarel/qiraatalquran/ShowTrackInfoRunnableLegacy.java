package com.dorvarel.qiraatalquran;

/**
 * Runnable that shows the track info dialog using only the item's own details.
 */
final class ShowTrackInfoRunnableLegacy implements Runnable {
  final Radio170896 radio;
  final AudioItem item;

  ShowTrackInfoRunnableLegacy(
      Radio170896 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  /**
   * Opens the same dialog without fetched details: only title and description come from the item, the
   * rest stay empty.
   */
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.pendingInfoItem = null;
    radio.infoTask = null;
    radio.trackInfoTitle = item.getTitle();
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    // The scroll is reset only after all fields are set, and before showDialog(2).
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
