package com.dorvarel.qiraatalquran;

/**
 * Swaps dialog 3 for dialog 2, filled from the given metadata, then shows the item's URI as the
 * track title.
 */
final class Radio170906ShowDialogTask implements Runnable {
	final Radio170906 radio;
	final AudioItem item;
    final TrackMetadata info;
	
	Radio170906ShowDialogTask(Radio170906 radio, AudioItem item, TrackMetadata info) {
		this.radio = radio;
		this.item = item;
		this.info = info;
	}
	
	public final void run() {
		radio.removeDialog(3);
		radio.applyTrackMetadata(item, info);
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        radio.setTrackTitle(item.getUri());
	}
}
