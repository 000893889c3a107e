/*
 * Shows dialog 2 for an item without fetched info. It closes dialog 3 and drops the pending item
 * and task. It fills the title and description from the item, leaves artist, album, year and
 * shoutcast empty, and resets the scroll to the top.
 */
package com.dorvarel.qiraatalquran;

final class Radio170905ShowDialogTask implements Runnable {
	final Radio170905 radio;
	final AudioItem item;
	
	Radio170905ShowDialogTask(Radio170905 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void run() {
    	radio.removeDialog(3);
    	radio.pendingTrackInfoItem = null;
        radio.trackInfoTask = null;
        radio.trackInfoTitle  = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum  = "";
        radio.trackInfoYear   = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
