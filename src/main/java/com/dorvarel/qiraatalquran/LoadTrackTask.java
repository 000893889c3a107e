package com.dorvarel.qiraatalquran;

/**
 * Shows the track info dialog for an item once its metadata is available.
 */
final class LoadTrackTask implements Runnable {
    final Radio170894 radio;
    final AudioItem item;
    final TrackMetadata result;

    LoadTrackTask(Radio170894 radio, AudioItem item, TrackMetadata result) {
        this.radio = radio;
        this.item = item;
        this.result = result;
    }

    /**
     * The flag is set just before dialog 2 opens; the cancel and click listeners clear it again
     * once it closes.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        radio.setTrackInfo(item, result);
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(item.getUri());
    }
}
