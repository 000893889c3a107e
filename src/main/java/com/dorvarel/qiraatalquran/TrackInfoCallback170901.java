/*
 * Title and description come from the item, and artist, album and year come from the tags, or are
 * empty when result is null. pendingTrackItem is cleared first and loaderTask just before dialog 2
 * opens, with the scroll offset reset to 0.
 */
package com.dorvarel.qiraatalquran;

/**
 * InfoListener that shows the track info dialog with the received track details.
 */
final class TrackInfoCallback170901 implements InfoListener {
  final Radio170901 radio;
  final AudioItem item;

  TrackInfoCallback170901(Radio170901 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo result) {
    radio.removeDialog(3);
    radio.pendingTrackItem = null;
    radio.trackInfoTitle = item.getTitle();
    // Inside a non-null result, a tag the file lacks still comes through as null.
    if (result != null) {
      radio.trackInfoArtist = result.getArtist();
      radio.trackInfoAlbum = result.getAlbum();
      radio.trackInfoYear = result.getYear();
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.loaderTask = null;
    radio.showDialog(2);
  }
}
