/*
 * Hands a loaded result to Radio170901.applyMetadata together with the item this listener was
 * built for. On error, only codes -1 and -3 store the source string in lastBad7Html, and other
 * codes are ignored.
 */
package com.dorvarel.qiraatalquran;

/**
 * Receives track metadata for an item and remembers the source of failed loads.
 */
final class RadioTrackListener170901 implements HtmlFetchListener {
  final Radio170901 radio;
  final AudioItem item;

  RadioTrackListener170901(
      Radio170901 activity,
      AudioItem audioItem) {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata result) {
    radio.applyMetadata(item, result);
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
