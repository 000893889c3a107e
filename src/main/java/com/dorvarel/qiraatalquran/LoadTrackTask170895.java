/*
 * Run with metadata already in hand, it replaces progress dialog 3 with dialog 2, whose fields
 * Radio170895.setTrackInfo fills from the item and result.
 */
package com.dorvarel.qiraatalquran;

/**
 * Shows the track info dialog for an item once its metadata is available.
 */
final class LoadTrackTask170895 implements Runnable {
    final Radio170895 radio;
    final AudioItem item;
    final TrackMetadata result;

    LoadTrackTask170895(Radio170895 radio, AudioItem item, TrackMetadata result) {
        this.radio = radio;
        this.item = item;
        this.result = result;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio170895.setTrackInfo(radio, item, result);
        Radio170895.resetScrollY(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Unlike the URI-based variants, the track title set here is the item's title, applied
        // after the dialog is opened.
        radio.setTrackTitle(item.getTitle());
    }
}
