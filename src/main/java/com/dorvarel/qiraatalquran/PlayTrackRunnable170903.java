package com.dorvarel.qiraatalquran;

/**
 * Runnable to show track info dialog on UI thread.
 */
final class PlayTrackRunnable170903 implements Runnable
{	
	final Radio170903 radio;
	final AudioItem item;
	final TrackMetadata source;
	
	PlayTrackRunnable170903(Radio170903 r, AudioItem item, TrackMetadata metadata)
	{
		radio = r;
		this.item = item;
		source = metadata;
	}

	/**
	 * Runs on the UI thread. The flag is set before showDialog(2), so it already reads true while
	 * the dialog is being created.
	 */
	@Override
	public final void run()
	{
		// Remove dialog from before
		radio.removeDialog(3);
    
    	radio.setTrackInfo(item, source);
    	
    	radio.trackInfoScrollY = 0;
    	radio.showingTrackInfo = true;
    
    	// Show track info dialog
    	radio.showDialog(2);
    
    	radio.setTrackTitle(item.getUri());
	}
}
