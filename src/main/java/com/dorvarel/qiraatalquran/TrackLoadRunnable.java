/*
 * Shows the track-info dialog for an item whose metadata is already loaded. It removes dialog 3,
 * fills the fields through setTrackInfo, shows dialog 2 and sets the title text to the item's URI.
 */
package com.dorvarel.qiraatalquran;

final class TrackLoadRunnable implements Runnable
{
	final Radio170891 radio;
	
	final AudioItem item;
	final TrackMetadata loadedInfo;
	
	TrackLoadRunnable(Radio170891 radio, AudioItem item, TrackMetadata loadedInfo)
	{
		this.radio = radio;
		this.item = item;
		this.loadedInfo = loadedInfo;
	}

	public final void run()
	{		
		radio.removeDialog(3);
		
		radio.setTrackInfo(item, loadedInfo);
		// Scrolling is reset after the fields are filled, so the new information opens at the top.
		radio.mTrackInfoScrollPos = 0;
		
		// The visible flag is set before showDialog, so the dialog counts as shown from the start.
		radio.mTrackInfoDialogIsVisible = true;
		radio.showDialog(2);
		radio.setTitleText(item.getUri());
	}
}
