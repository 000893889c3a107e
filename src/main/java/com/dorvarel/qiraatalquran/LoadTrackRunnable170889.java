/*
 * Swaps progress dialog 3 for dialog 2, which applyTrackMetadata fills from the item and the
 * fetched stream metadata, then sets the track title.
 */
package com.dorvarel.qiraatalquran;

final class LoadTrackRunnable170889 implements Runnable {
  final Radio170889 activity;
  final AudioItem uiHandler;
  final TrackMetadata metadata;

  LoadTrackRunnable170889(Radio170889 aThis, AudioItem aAudioItem, TrackMetadata aTrackMetadata) {
    this.activity = aThis;
    this.uiHandler = aAudioItem;
    this.metadata = aTrackMetadata;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.applyTrackMetadata(this.uiHandler, this.metadata);
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // The title comes from the item's getUri(), whereas LoadTrackTask170895 uses getTitle().
    this.activity.setTrackTitle(this.uiHandler.getUri());
  }
}
