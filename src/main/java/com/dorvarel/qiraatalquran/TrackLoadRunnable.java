package com.dorvarel.qiraatalquran;

final class TrackLoadRunnable implements Runnable
{
	final RadioOne radio;
	
	final AudioItem item;
	final TrackMetadata2 loadedInfo;
	
	TrackLoadRunnable(RadioOne radio, AudioItem item, TrackMetadata2 loadedInfo)
	{
		this.radio = radio;
		this.item = item;
		this.loadedInfo = loadedInfo;
	}

	/**
	 * Dialog 3 is removed so it is rebuilt the next time it is shown. The dialog content is
	 * prepared before dialog 2 is shown.
	 */
	public final void run()
	{		
		radio.removeDialog(3);
		
		radio.showTrackInfo(item, loadedInfo);
		radio.prepareDialog();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.setTrackTitle(item.getPath());
	}
}
