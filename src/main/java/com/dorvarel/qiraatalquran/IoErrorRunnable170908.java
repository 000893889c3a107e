/*
 * Swaps dialog 3 for the track info dialog 2 after dropping the activity's pending item and load
 * task.
 */
package com.dorvarel.qiraatalquran;

/**
 * Shows dialog 2 with only the item's title and description, all other fields empty.
 */
final class IoErrorRunnable170908 implements Runnable {
  final Radio170908 activity;
  final AudioItem item;

  IoErrorRunnable170908(Radio170908 aThis, AudioItem aAudioItem) {
    this.activity = aThis;
    this.item = aAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.pendingTrackItem = null;
    this.activity.infoLoadTask = null;
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    // Zero opens the text at its top; InfoScrollRunnable scrolls to this value.
    this.activity.trackInfoScrollY = 0;
    // Set before showDialog(2), so it already reads true while the dialog is built;
    // InfoOkListener170908 clears it on any button.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
