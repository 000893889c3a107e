/*
 * Shows the track-info dialog for an item without fetched metadata. The title and description come
 * from the item; the artist, album, year and Shoutcast fields are blanked before dialog 3 is
 * swapped for dialog 2.
 */
package com.dorvarel.qiraatalquran;

final class TrackLoadedRunnable implements Runnable
{
	final Radio170891 radio;
	
	final AudioItem item;
	
	TrackLoadedRunnable(Radio170891 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	public final void run()
	{		
		radio.removeDialog(3);
		// Clearing the pending item and loader means a later dialog cancel finds no load to
		// cancel.
		radio.mPendingInfoItem = null;					
		radio.mTrackInfoLoader = null;
		
		radio.mTrackInfoTitle = item.getTitle();
		// Blanking these fields keeps values from an earlier track out of the dialog.
		radio.mTrackInfoArtist = "";
		radio.mTrackInfoAlbum = "";
		radio.mTrackInfoYear = "";
		radio.mTrackInfoShoutcast = "";
		radio.mTrackInfoDescription = item.getDescription();
		
		radio.mTrackInfoScrollPos = 0;
		
		radio.mTrackInfoDialogIsVisible = true;
		radio.showDialog(2);
	}
}
