/*
 * Shows dialog 2 for an item using only its own title and description. It removes dialog 3, clears
 * the pending item and the task, blanks the other track fields and resets scroll to the top. It
 * sets showingTrackInfo before calling showDialog(2).
 */
package com.dorvarel.qiraatalquran;

final class ShowInfoRunnable implements Runnable
{
	final Radio170904 radio;
	final AudioItem item;
	
	ShowInfoRunnable(Radio170904 radio,
					 AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	public final void run()
	{
		radio.removeDialog(3);
		radio.pendingTrackItem = null;
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		return;
	}
	
}
