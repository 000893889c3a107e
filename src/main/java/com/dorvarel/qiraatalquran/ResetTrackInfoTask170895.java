package com.dorvarel.qiraatalquran;

/**
 * Named Runnable to reset track info fields after track info retrieval.
 */
final class ResetTrackInfoTask170895 implements Runnable {
    final Radio170895 radio;
    final AudioItem item;

    ResetTrackInfoTask170895(final Radio170895 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same result as a null info in InfoCallback170895, but clearTrackInfoTask runs here before the
     * fields are set, not after.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        Radio170895.clearTrackInfoItem(radio);
        Radio170895.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio170895.resetScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
