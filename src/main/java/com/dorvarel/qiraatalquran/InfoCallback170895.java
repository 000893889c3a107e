package com.dorvarel.qiraatalquran;

/**
 * Callback for track info display in {@link Radio170895}.
 */
final class InfoCallback170895 implements InfoListener {
    final Radio170895 radio;
    final AudioItem item;

    InfoCallback170895(final Radio170895 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Dialog 3 closes and the pending item is cleared before the fields are filled and dialog 2 opens.
     */
    @Override
    public void onInfoLoaded(final TrackInfo info) {
        radio.removeDialog(3);
        Radio170895.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null info blanks artist, album and year rather than keeping values from an earlier
        // track.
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
        radio.trackInfoDescription = item.getDescription();
        Radio170895.resetScrollY(radio);
        radio.showingTrackInfo = true;
        Radio170895.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
