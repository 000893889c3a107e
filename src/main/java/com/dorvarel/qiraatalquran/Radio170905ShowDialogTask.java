package com.dorvarel.qiraatalquran;

/**
 * Shows dialog 2 with only title and path. Artist, album, year and Shoutcast fields are always
 * blanked.
 */
final class Radio170905ShowDialogTask implements Runnable {
	final Radio170905 radio;
	final AudioItem item;
	
	Radio170905ShowDialogTask(Radio170905 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void run() {
    	radio.removeDialog(3);
    	Radio170905.access$4800(radio);
        Radio170905.access$5200(radio);
        radio.trackInfoTitle  = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum  = "";
        radio.trackInfoYear   = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoPath   = item.getPath();
        Radio170905.access$4400(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
