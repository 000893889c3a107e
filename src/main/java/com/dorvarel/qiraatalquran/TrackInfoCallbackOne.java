package com.dorvarel.qiraatalquran;

final class TrackInfoCallbackOne implements MetadataListener
{
	final RadioOne radio;
	
	final AudioItem item;
	
	TrackInfoCallbackOne(RadioOne radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	

	/**
	 * Fills the track info fields. Null metadata blanks artist, album and year. The fields are set
	 * and the view updated before dialog 2 is shown.
	 */
	public final void onInfoLoaded(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		
		radio.resetLoadingState();

		radio.trackInfoTitle = item.getTitle();
		
		if(metadata != null)
		{
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		radio.prepareDialog();
		
		radio.showingTrackInfo = true;	
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}
	
}
