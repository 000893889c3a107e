/*
 * Swaps dialog 3 for dialog 2 on the activity. It stores the item and its metadata through
 * setTrackInfo, zeroes trackInfoScrollY and sets showingTrackInfo before showing, then sets the
 * title from the item's URI.
 */
package com.dorvarel.qiraatalquran;

/** Shows the track info dialog once metadata for a track is available. */
final class PlayTrackRunnable implements Runnable {
  final Radio170901 radio;
  final AudioItem item;
  final TrackMetadata result;

  PlayTrackRunnable(
      Radio170901 activity,
      AudioItem audioItem,
      TrackMetadata metadata) {
    radio = activity;
    item = audioItem;
    result = metadata;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.setTrackInfo(item, result);
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    radio.setTrackTitle(item.getUri());
  }
}
