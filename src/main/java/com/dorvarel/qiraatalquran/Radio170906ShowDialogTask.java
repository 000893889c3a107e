package com.dorvarel.qiraatalquran;

/**
 * Swaps dialog 3 for dialog 2, filled from the given metadata, then passes the item's key to
 * access$3900 after the dialog is shown.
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
		Radio170906.access$3000(radio, item, info);
        Radio170906.access$4400(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Radio170906.access$3900(radio, item.getKey());
	}
}
