/*
 * Puts the tags read for one Radio170898 item into dialog 2 after removing dialog 3. Title and
 * description always come from the item, and artist, album and year come from the tags, or are
 * empty when info is null because the read failed.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoCallback170898 implements InfoListener {
    final Radio170898 radio;
    final AudioItem item;

    TrackInfoCallback170898(final Radio170898 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio170898.stopInfoTask(radio);
        radio.trackInfoTitle = item.getTitle();
        // Inside a non-null info, a missing tag stays null, because only a null info turns all
        // three fields into empty strings.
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
        Radio170898.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        Radio170898.clearTrackInfo(radio);
        radio.showDialog(2);
    }
}
