package com.dorvarel.qiraatalquran;

/**
 * Shows dialog 2 with only the item's title and URL, all other fields empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final Radio170888 activity;
  final AudioItem uiHandler;

  ShowTrackInfoRunnable(Radio170888 aThis, AudioItem aAudioItem) {
    this.activity = aThis;
    this.uiHandler = aAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Radio170888.resetPlaybackInfo(this.activity);
    // Clearing happens before the fields are set, so the title and URL written below survive.
    Radio170888.clearTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.uiHandler.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoUrl = this.uiHandler.getUrl();
    Radio170888.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
