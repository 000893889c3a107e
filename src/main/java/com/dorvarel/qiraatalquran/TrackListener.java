/*
 * Passes an item's loaded metadata on to the activity's showTrackInfo. On error it records the
 * failing key in lastHtml for the codes -3 and -1, and ignores any other error code.
 */
package com.dorvarel.qiraatalquran;

final class TrackListener implements HtmlFetchListener {
  final Radio170893 activity;
  final AudioItem uiHandler;

  TrackListener(Radio170893 aThis, AudioItem aAudioItem) {
    this.activity = aThis;
    this.uiHandler = aAudioItem;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata info) {
    this.activity.showTrackInfo(this.uiHandler, info);
  }

  @Override
  public final void onError(String key, int error) {
    String message = "onError: " + error + " for: " + key;
    // Codes -3 and -1 share one branch and store the key; every other code falls to default and
    // changes nothing.
    switch(error) {
    case -3:
    case -1:
      this.activity.lastHtml = key;
      break;
    default:
      break;
    }
  }
}
