/*
 * Shows dialog 2 with only what the track itself provides. After closing dialog 3 and resetting
 * and hiding track info, it takes title and description from the track and clears artist, album,
 * year and shoutcast.
 */
package com.dorvarel.qiraatalquran;

final class TrackLoadRunnable170910 implements Runnable {
    final Radio170910 radio;
    final AudioItem track;

    TrackLoadRunnable170910(Radio170910 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio170910.resetTrackInfo(radio);
        Radio170910.hideTrackInfo(radio);

        radio.trackInfoTitle = track.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.getDescription();

        Radio170910.updateTrackUi(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
