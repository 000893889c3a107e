/*
 * Passes loaded metadata for one item to showTrackInfo on Radio170896. On failure it records the
 * failing source in lastTrackInfoHtml.
 */
package com.dorvarel.qiraatalquran;

/**
 * Receives track metadata for an item and remembers the source of failed loads.
 */
final class RadioTrackListenerLegacy implements HtmlFetchListener {
  final Radio170896 radio;
  final AudioItem item;

  RadioTrackListenerLegacy(
      Radio170896 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata result) {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String src, int errorCode) {
    String msg = "onError: " + errorCode + " for: " + src;
    // Only codes -1 and -3 store src; any other code leaves lastTrackInfoHtml as it was.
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
