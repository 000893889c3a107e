/*
 * Shows dialog 2 on the Radio170898 screen from the item alone, with no lookup result. The title
 * and description come from the item, and artist, album, year and Shoutcast are left blank.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoRunnable170898 implements Runnable {
    final Radio170898 radio;
    final AudioItem item;

    TrackInfoRunnable170898(final Radio170898 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio170898.stopInfoTask(radio);
        // clearTrackInfo runs before the fields are set here, not after as in
        // TrackInfoCallback170898.
        Radio170898.clearTrackInfo(radio);
        // Every field is set before updateTrackInfoDisplay and showDialog(2) run, so both see this
        // item's values.
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio170898.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
