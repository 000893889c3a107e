package com.dorvarel.qiraatalquran;

final class PlayItemTask implements Runnable {
	
	PlayItemTask(Radio170890 radio, AudioItem item, TrackMetadata info) {
		this.radio = radio;
		this.item = item;
		this.info = info;
	}

	@Override
	public final void run() {
    	// Removes dialog 3 and requests dialog 2; the item's id goes to access$3900 only after
    	// that.
    	radio.removeDialog(3);
    	Radio170890.access$3000(radio, item, info);
        Radio170890.access$4400(radio);
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
        Radio170890.access$3900(radio, item.getId());
	}

	final Radio170890 radio;
	final AudioItem item;
	final TrackMetadata info;	
}
