package com.dorvarel.qiraatalquran;

/**
 * InfoListener that shows the track info dialog with the received track details.
 */
final class RadioTrackInfoCallbackLegacy implements InfoListener {
  final Radio170900 radio;
  final AudioItem item;

  RadioTrackInfoCallbackLegacy(
      Radio170900 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo result) {
    radio.removeDialog(3);
    Radio170900.clearTrackInfo(radio);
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
    // Every field is set before the refresh and before showDialog(2), so the dialog shows this
    // item's values.
    Radio170900.refreshTrackInfo(radio);
    radio.showingTrackInfo = true;
    Radio170900.resetLoader(radio);
    radio.showDialog(2);
  }
}
