package com.dorvarel.qiraatalquran;

/**
 * InfoListener that shows the track info dialog with the received track details.
 */
final class TrackInfoCallback3 implements InfoListener {
  final Radio170901 radio;
  final AudioItem item;

  TrackInfoCallback3(Radio170901 activity, AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo result) {
    radio.removeDialog(3);
    Radio170901.clearTrackInfo(radio);
    radio.trackInfoTitle = item.getTitle();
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
    radio.trackInfoSubtitle = item.getSubtitle();
    // All fields are set before the refresh and showDialog(2), so the dialog shows this item's
    // values.
    Radio170901.refreshTrackInfo(radio);
    radio.showingTrackInfo = true;
    Radio170901.resetLoader(radio);
    radio.showDialog(2);
  }
}
