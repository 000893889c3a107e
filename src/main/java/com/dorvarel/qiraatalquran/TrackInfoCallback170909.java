/*
 * Fills the Radio170909 screen's track info fields from a finished lookup, then shows dialog 2
 * with them. A null result leaves artist, album and year blank. The title and description always
 * come from the item, and the Shoutcast field is always blanked.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoCallback170909 implements InfoListener {
    final Radio170909 radio;
    final AudioItem track;

    TrackInfoCallback170909(Radio170909 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed on both ends of a lookup: here on success, and in
        // TrackInfoErrorToast170909 on failure.
        radio.removeDialog(3);

        Radio170909.resetTrackInfo(radio);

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

        Radio170909.updateTrackUi(radio);

        // Set before showDialog; DialogCancelListener170909 and DialogClickListener170909 set it back to
        // false.
        radio.showingTrackInfo = true;
        Radio170909.hideTrackInfo(radio);
        radio.showDialog(2);
    }
}
