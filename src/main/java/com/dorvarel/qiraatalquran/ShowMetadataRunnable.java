package com.dorvarel.qiraatalquran;

/**
 * Shows dialog 2 filled from already-loaded metadata, then shows the item's URI as the track
 * title.
 */
final class ShowMetadataRunnable implements Runnable {
    final Radio170897 radio;
    final AudioItem item;
    final TrackMetadata metadata;

    ShowMetadataRunnable(final Radio170897 radio, final AudioItem item, final TrackMetadata metadata) {
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        // Dialog 3 goes first, so the two dialogs never show at once.
        radio.removeDialog(3);
        radio.setTrackInfo(this.item, this.metadata);
        Radio170897.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(this.item.getUri());
    }
}
