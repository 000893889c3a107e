/*
 * Fills the activity's track-info fields once info has loaded, then swaps dialog 3 for dialog 2.
 * Title and description come from the track; artist, album and year come from the info, or are
 * empty strings when it is null.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoCallback170910 implements InfoListener {
    final Radio170910 radio;
    final AudioItem track;

    TrackInfoCallback170910(Radio170910 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);

        Radio170910.resetTrackInfo(radio);

        radio.trackInfoTitle = track.getTitle();

        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.getDescription();

        // Runs after every field is assigned, so the UI sees the new values.
        Radio170910.updateTrackUi(radio);

        radio.showingTrackInfo = true;
        Radio170910.hideTrackInfo(radio);
        radio.showDialog(2);
    }
}
