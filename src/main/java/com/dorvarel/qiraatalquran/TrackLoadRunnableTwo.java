/*
 * Opens the track-info dialog for Radio170892 from already-loaded metadata. It removes dialog 3,
 * stores the info, resets the scroll, marks the dialog as showing, shows dialog 2 and sets the
 * track title from the item's URI.
 */
package com.dorvarel.qiraatalquran;

final class TrackLoadRunnableTwo implements Runnable
{
	final Radio170892 radio;
	
	final AudioItem item;
	final TrackMetadata loadedInfo;
	
	TrackLoadRunnableTwo(Radio170892 radio, AudioItem item, TrackMetadata loadedInfo)
	{
		this.radio = radio;
		this.item = item;
		this.loadedInfo = loadedInfo;
	}

	public final void run()
	{		
		radio.removeDialog(3);
		
		Radio170892.setTrackInfo(radio, item, loadedInfo);
		// The reset follows setTrackInfo, so the dialog starts at the top for the new track.
		Radio170892.resetTrackInfoScroll(radio);
		
		// showingTrackInfo is set before showDialog, so the dialog is treated as visible as it
		// appears.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		radio.setTrackTitle(item.getUri());
	}
}
