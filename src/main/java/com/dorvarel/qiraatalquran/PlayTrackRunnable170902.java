package com.dorvarel.qiraatalquran;

/**
 * Runnable to show track info dialog on UI thread.
 */
final class PlayTrackRunnable170902 implements Runnable
{	
	final Radio170902 radio;
	final AudioItem item;
	final TrackMetadata source;
	
	PlayTrackRunnable170902(Radio170902 r, AudioItem item, TrackMetadata metadata)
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
    
    	radio.fillTrackInfo(item, source);
    	Radio170902.resetTrackDialog(radio);
    	radio.showingTrackInfo = true;
    
    	// Show track info dialog
    	radio.showDialog(2);
    
    	radio.setTrackTitle(item.getUri());
	}
}
