package com.dorvarel.qiraatalquran;

/**
 * After an asset could not be opened, swaps dialog 3 for dialog 2 with the item's title and
 * description only; the other fields are blank.
 */
final class Radio170906ErrorTask implements Runnable {
	final Radio170906 radio;
	final AudioItem item;
	
	Radio170906ErrorTask(Radio170906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public final void run() {
		radio.removeDialog(3);
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.scrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
