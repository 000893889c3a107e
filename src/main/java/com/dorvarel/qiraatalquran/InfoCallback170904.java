/*
 * Fills Radio170904's track-info fields from the tags read for one AudioItem and opens dialog 2 in
 * place of progress dialog 3.
 */
package com.dorvarel.qiraatalquran;

final class InfoCallback170904 implements InfoListener
{
	final AudioItem item;
	final Radio170904 radio;

	InfoCallback170904(Radio170904 radio,
							AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	public final void onInfoLoaded(TrackInfo trackInfo) 
	{
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.getTitle();
		// Null tags mean the file could not be read; the three fields are blanked so no earlier
		// track's values show.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The task reference and pending item are both dropped, so neither points at this finished
		// load.
		radio.trackInfoTask = null;
		radio.showDialog(2);
		
		return;
	}

}
