/*
 * Runnable for the second radio screen that replaces dialog 3 with dialog 2. It applies the item's
 * metadata, refreshes the display, and finally sets the track title from the item's URI.
 */
package com.dorvarel.qiraatalquran;

final class PendingTrackTask implements Runnable {
	PendingTrackTask(Radio170887 r, AudioItem a, TrackMetadata m) {
		radio = r;
		audioItem = a;
		trackMetadata = m;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio170887.applyTrackInfo(radio, audioItem, trackMetadata);
		Radio170887.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Radio170887.setTrackTitle(radio, audioItem.getUri());
	}

	final AudioItem audioItem;
	final Radio170887 radio;
	final TrackMetadata trackMetadata;
}
