/*
 * Handles a finished track info lookup for Radio170890. The result's artist, album and year go
 * into the screen's fields, or blanks when the result is null; the title and description come from
 * the item.
 */
package com.dorvarel.qiraatalquran;

// Fills the track info fields of the activity and shows the track info dialog.

final class TrackInfoLoadListener170890 implements InfoListener {
	
	TrackInfoLoadListener170890(Radio170890 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // trackInfoItem and trackInfoTask are both nulled, as TrackInfoResetTask170890 also does,
        // so no pending item or loader is left once dialog 2 shows.
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        if (trackInfo != null)
        {
        	radio.trackInfoArtist = trackInfo.getArtist();
        	radio.trackInfoAlbum = trackInfo.getAlbum();
        	radio.trackInfoYear = trackInfo.getYear();
        }
        else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll position starts again at 0 for each item shown.
        radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    	radio.trackInfoTask = null;
    	radio.showDialog(2);
    }
	
	final Radio170890 radio;
	final AudioItem item;
}
