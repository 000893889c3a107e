/*
 * Replaces dialog 3 with dialog 2 showing metadata that has already been fetched. applyTrackInfo
 * fills the fields from the item and info, the scroll offset restarts at 0, and then the item's
 * URI goes to setTrackTitle.
 */
package com.dorvarel.qiraatalquran;

final class ShowTrackDialogRunnable170905 implements Runnable
{
	final Radio170905 radio;
	final AudioItem item;
	final TrackMetadata info;
	
	ShowTrackDialogRunnable170905(Radio170905 radio,
							AudioItem item,
							TrackMetadata info)
	{
		this.radio = radio;
		this.item = item;
		this.info = info;
	}
	
	public final void run()
	{
		radio.removeDialog(3);
		radio.applyTrackInfo(item, info);
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
		radio.setTrackTitle(item.getUri());
		
		return;
	}

}
