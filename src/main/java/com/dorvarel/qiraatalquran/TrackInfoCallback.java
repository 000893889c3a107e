package com.dorvarel.qiraatalquran;

/**
 * Receives the loaded track info for an item. It closes loading dialog 3 and clears the pending
 * item, takes the title and description from the item, and takes artist, album and year from the
 * result. It then resets the scroll, sets the showing flag, drops the info task and opens dialog
 * 2.
 */
final class TrackInfoCallback implements InfoListener {
  final Radio170893 activity;
  final AudioItem uiHandler;

  TrackInfoCallback(Radio170893 aThis, AudioItem aAudioItem) {
    this.activity = aThis;
    this.uiHandler = aAudioItem;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo result) {
    this.activity.removeDialog(3);
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.uiHandler.getTitle();
    // A null result is accepted: the three fields become empty strings, and the dialog still opens
    // with just the title and description.
    if(result != null) {
      this.activity.trackInfoArtist = result.getArtist();
      this.activity.trackInfoAlbum = result.getAlbum();
      this.activity.trackInfoYear = result.getYear();
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.uiHandler.getDescription();
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // infoTask is cleared only after the fields are filled, and just before the dialog is shown.
    this.activity.infoTask = null;
    this.activity.showDialog(2);
  }
}
