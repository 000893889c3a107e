package com.dorvarel.qiraatalquran;

final class PlayItemTask implements Runnable {
	
	PlayItemTask(Radio170890 radio, AudioItem item, TrackMetadata info) {
		this.radio = radio;
		this.item = item;
		this.info = info;
	}

	@Override
	public final void run() {
    	// Removes dialog 3 and requests dialog 2; the item's URI goes to the title only after
    	// that.
    	radio.removeDialog(3);
    	radio.setTrackInfo(item, info);
        radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
        radio.setTrackTitle(item.getUri());
	}

	final Radio170890 radio;
	final AudioItem item;
	final TrackMetadata info;	
}
