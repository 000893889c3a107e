package com.dorvarel.qiraatalquran;

/**
 * Shows the track info dialog from already-loaded metadata, then shows the item's key as the
 * track title.
 */
final class TrackInfoRunnable170909 implements Runnable {
  final Radio170909 activity;
  final AudioItem item;
  final TrackMetadata metadata;

  TrackInfoRunnable170909(Radio170909 aThis, AudioItem aAudioItem, TrackMetadata aTrackMetadata) {
    this.activity = aThis;
    this.item = aAudioItem;
    this.metadata = aTrackMetadata;
  }
  
  @Override
  public final void run() {
    // Dialog 3 goes first, so the two dialogs never show at once.
    this.activity.removeDialog(3);
    this.activity.setTrackInfo(this.item, this.metadata);
    Radio170909.updateTrackUi(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    this.activity.setTrackTitle(this.item.getUri());
  }
}
