package com.dorvarel.qiraatalquran;

/**
 * Receives track metadata for an item and remembers the source of failed loads.
 */
final class RadioTrackListenerLegacy implements PlaybackCallback {
  final Radio170900 radio;
  final AudioItem item;

  RadioTrackListenerLegacy(
      Radio170900 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata result) {
    Radio170900.onTrackInfoLoaded(radio, item, result);
  }

  @Override
  public final void onError(String src, int errorCode) {
    String msg = "onError: " + errorCode + " for: " + src;
    switch (errorCode) {
      case -1:
      case -3:
        radio.lastBad7Html = src;
        break;
      default:
        break;
    }
  }
}
