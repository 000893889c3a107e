/*
 * Applies fetched metadata to the activity: it closes dialog 3, copies the result into the
 * activity for the item, refreshes the info display, marks info as shown and opens dialog 2. The
 * item and result are held from construction.
 */
package com.dorvarel.qiraatalquran;

final class TrackStartRunnable implements Runnable {
    final Radio170898 radio;
    final AudioItem item;
    final TrackMetadata result;

    TrackStartRunnable(final Radio170898 radio,
            final AudioItem item,
            final TrackMetadata result) {
        this.radio = radio;
        this.item = item;
        this.result = result;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.applyTrackMetadata(this.item, this.result);
        Radio170898.updateTrackInfoDisplay(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // setTrackTitle uses the item URI, not its title.
        radio.setTrackTitle(this.item.getUri());
    }
}
