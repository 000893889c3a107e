package com.dorvarel.qiraatalquran;

final class IoErrorRunnable implements Runnable
{
	final Radio170892 radio;
	
	final AudioItem item;
	
	IoErrorRunnable(Radio170892 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * After an I/O failure the info dialog is still shown. Only title and description come from
	 * the item; all other fields are blank.
	 */
	public final void run()
	{
		radio.removeDialog(3);
		
		Radio170892.clearPendingTrackInfo(radio);
		Radio170892.clearTrackInfoLoader(radio);
		
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		
		Radio170892.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
