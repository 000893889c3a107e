package com.dorvarel.qiraatalquran;

/**
 * Named Runnable to reset track info fields after track info retrieval.
 */
final class ResetTrackInfoTask implements Runnable {
    final Radio170894 radio;
    final AudioItem item;

    ResetTrackInfoTask(final Radio170894 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same result as a null info in InfoCallback, but the task is cleared here before the fields
     * are set, not after.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
