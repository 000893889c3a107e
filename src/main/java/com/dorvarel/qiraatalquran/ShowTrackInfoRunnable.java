/*
 * Opens the track-info dialog from the item alone, when no metadata is used. It closes loading
 * dialog 3, drops the pending item and info task, and fills the title and description from the
 * item.
 */
package com.dorvarel.qiraatalquran;

final class ShowTrackInfoRunnable implements Runnable {
  final Radio170893 activity;
  final AudioItem uiHandler;

  ShowTrackInfoRunnable(Radio170893 aThis, AudioItem aAudioItem) {
    this.activity = aThis;
    this.uiHandler = aAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.pendingTrackItem = null;
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.uiHandler.getTitle();
    // Artist, album, year and shoutcast are set to empty strings, so no values from an earlier
    // track show up. The scroll is then reset to the top before dialog 2 opens.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.uiHandler.getDescription();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
