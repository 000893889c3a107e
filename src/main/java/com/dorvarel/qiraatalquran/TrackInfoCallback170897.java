/*
 * Shows the tags read for one Radio170897 item in dialog 2, in place of dialog 3. Title and
 * description come from the item, and artist, album and year come from the tags, or are empty when
 * the read failed and info is null.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoCallback170897 implements InfoListener {
    final Radio170897 radio;
    final AudioItem item;

    TrackInfoCallback170897(final Radio170897 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio170897.stopInfoTask(radio);
        radio.trackInfoTitle = this.item.getTitle();
        // A tag the file lacks still arrives as null, not empty, because only a null info gives
        // empty strings.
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
        radio.trackInfoDescription = this.item.getDescription();
        Radio170897.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        Radio170897.clearTrackInfo(radio);
        radio.showDialog(2);
    }
}
