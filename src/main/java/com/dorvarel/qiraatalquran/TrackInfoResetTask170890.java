package com.dorvarel.qiraatalquran;

// Shows the track info dialog with only the title and details of the item.

final class TrackInfoResetTask170890 implements Runnable {
	
	TrackInfoResetTask170890(Radio170890 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
    	// These are the same steps as a load with no result, except that the loader is cleared before
    	// the fields are filled.
    	radio.removeDialog(3);
    	radio.trackInfoItem = null;
    	radio.trackInfoTask = null;
    	radio.trackInfoTitle = item.getTitle();
    	// Clearing these fields keeps values from an earlier lookup out of the dialog.
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
	}

	final Radio170890 radio;
	final AudioItem item;
}
