package com.dorvarel.qiraatalquran;

/**
 * Fills the track info fields from a TrackInfo result and shows dialog 2.
 */
final class TrackInfoCallback implements InfoListener {
  final Radio170888 activity;
  final AudioItem uiHandler;

  TrackInfoCallback(Radio170888 aThis, AudioItem aAudioItem) {
    this.activity = aThis;
    this.uiHandler = aAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.activity.removeDialog(3);
    Radio170888.resetPlaybackInfo(this.activity);
    // Title and URL always come from the item, whether or not a result arrived.
    this.activity.trackInfoTitle = this.uiHandler.getTitle();
    // A null result leaves the artist, album and year empty rather than null.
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
    this.activity.trackInfoUrl = this.uiHandler.getUrl();
    Radio170888.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    // Here clearTrackInfo runs after the views are updated, just before dialog 2 is shown.
    Radio170888.clearTrackInfo(this.activity);
    this.activity.showDialog(2);
  }
}
