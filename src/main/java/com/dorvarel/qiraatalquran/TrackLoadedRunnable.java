package com.dorvarel.qiraatalquran;

final class TrackLoadedRunnable implements Runnable
{
	final RadioOne radio;
	
	final AudioItem item;
	
	TrackLoadedRunnable(RadioOne radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the title and description. updateTrackInfoView runs before the
	 * fields below are assigned.
	 */
	public final void run()
	{		
		radio.removeDialog(3);
		radio.resetLoadingState();					
		radio.updateTrackInfoView();
		
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		
		radio.prepareDialog();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
