/*
 * Shows dialog 2 on the Radio170909 screen from the item alone, with no lookup result. The title
 * and description come from the item, and artist, album, year and Shoutcast are left blank.
 */
package com.dorvarel.qiraatalquran;

final class TrackLoadRunnable170909 implements Runnable {
    final Radio170909 radio;
    final AudioItem track;

    TrackLoadRunnable170909(Radio170909 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio170909.resetTrackInfo(radio);
        // Unlike TrackInfoCallback170909, hideTrackInfo runs before the fields are filled.
        Radio170909.hideTrackInfo(radio);

        radio.trackInfoTitle = track.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.getDescription();

        // updateTrackUi runs once all six fields are set, and before showingTrackInfo is raised
        // and the dialog shown.
        Radio170909.updateTrackUi(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
