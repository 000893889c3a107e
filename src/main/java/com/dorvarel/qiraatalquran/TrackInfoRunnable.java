/*
 * Shows track info built only from the item itself. It dismisses dialog 3, stops the info task and
 * clears the previous info. It then fills the title and description from the item, leaves the
 * other fields empty, refreshes the display and opens dialog 2.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoRunnable implements Runnable {
    final Radio170897 radio;
    final AudioItem item;

    TrackInfoRunnable(final Radio170897 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio170897.stopInfoTask(radio);
        // clearTrackInfo runs before the fields are set here, not after as in TrackInfoCallback170897.
        Radio170897.clearTrackInfo(radio);
        radio.trackInfoTitle = this.item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.getDescription();
        Radio170897.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
