package com.dorvarel.qiraatalquran;

final class TrackInfoCallbackTwo implements InfoListener
{
	final Radio170892 radio;
	
	final AudioItem item;
	
	TrackInfoCallbackTwo(Radio170892 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}	

	/**
	 * Fills the track info fields. Null tags blank artist, album and year. The fields are set
	 * before dialog 2 is shown.
	 */
	public final void onInfoLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		
		Radio170892.clearPendingTrackInfo(radio);

		radio.trackInfoTitle = item.getTitle();
		
		if(info != null)
		{
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		Radio170892.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;	
		Radio170892.clearTrackInfoLoader(radio);
		radio.showDialog(2);
	}
}
