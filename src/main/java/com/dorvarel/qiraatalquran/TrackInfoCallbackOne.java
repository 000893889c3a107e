/*
 * Receives loaded metadata for one item and fills Radio170891's track-info fields: the title and
 * description come from the item, and the artist, album and year come from the metadata. It then
 * removes dialog 3 and shows dialog 2.
 */
package com.dorvarel.qiraatalquran;

final class TrackInfoCallbackOne implements InfoListener
{
	final Radio170891 radio;
	
	final AudioItem item;
	
	TrackInfoCallbackOne(Radio170891 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	

	public final void onInfoLoaded(TrackInfo metadata)
	{
		radio.removeDialog(3);
		
		radio.mPendingInfoItem = null;

		radio.mTrackInfoTitle = item.getTitle();
		
		// Null metadata blanks the artist, album and year, so values from an earlier track are not
		// shown.
		if(metadata != null)
		{
			radio.mTrackInfoArtist = metadata.getArtist();
			radio.mTrackInfoAlbum = metadata.getAlbum();
			radio.mTrackInfoYear = metadata.getYear();
		}
		else
		{
			radio.mTrackInfoArtist = "";
			radio.mTrackInfoAlbum = "";
			radio.mTrackInfoYear = "";
		}
		
		// The Shoutcast field is always emptied here.
		radio.mTrackInfoShoutcast = "";
		radio.mTrackInfoDescription = item.getDescription();

		radio.mTrackInfoScrollPos = 0;
		
		radio.mTrackInfoDialogIsVisible = true;	
		// The loader is cleared, so a later cancel of the dialog finds nothing to cancel.
		radio.mTrackInfoLoader = null;
		radio.showDialog(2);
	}
	
}
