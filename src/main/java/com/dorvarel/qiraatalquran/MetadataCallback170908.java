package com.dorvarel.qiraatalquran;

/**
 * Receives track metadata for an item and remembers the source of failed loads.
 */
final class MetadataCallback170908 implements HtmlFetchListener {
  final Radio170908 radio;
  final AudioItem item;

  MetadataCallback170908(
      Radio170908 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata result) {
    radio.applyTrackMetadata(item, result);
  }

  @Override
  public final void onError(String src, int errorCode) {
    switch (errorCode) {
      case -1:
      case -3:
        radio.lastTrackInfoHtml = src;
        break;
      default:
        break;
    }
  }
}
