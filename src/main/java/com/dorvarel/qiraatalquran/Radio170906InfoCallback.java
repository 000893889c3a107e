/*
 * Receives loaded TrackInfo for one item. It closes dialog 3, clears the pending request, copies
 * the item's title and description and the info's artist, album and year onto the Radio170906
 * screen, and then shows dialog 2.
 */
package com.dorvarel.qiraatalquran;

final class Radio170906InfoCallback implements InfoListener {
	final Radio170906 radio;
	final AudioItem item;
	
	Radio170906InfoCallback(Radio170906 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	public final void onInfoLoaded(TrackInfo info) {
    	radio.removeDialog(3);
    	radio.pendingTrackInfoItem = null;
        
        radio.trackInfoTitle  = item.getTitle();
        // A null info still opens the dialog, with empty artist, album and year fields.
        if (info != null) {
        	radio.trackInfoArtist = info.getArtist();
        	radio.trackInfoAlbum  = info.getAlbum();
        	radio.trackInfoYear   = info.getYear();
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum  = "";
        	radio.trackInfoYear   = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll offset goes back to the top so the new text starts from its beginning.
        radio.scrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
