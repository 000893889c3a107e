package com.dorvarel.qiraatalquran;

/**
 * Callback receiving track info to show the track info dialog.
 */
final class RadioTrackInfoCallback170903 implements InfoListener
{
	final Radio170903 radio;
	final AudioItem item;
	
	RadioTrackInfoCallback170903(Radio170903 r,
							   AudioItem i)
	{
		radio = r;
		item = i;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		// Remove the progress dialog
		radio.removeDialog(3);
		// Set the track info strings
		radio.pendingItem = null;
		radio.trackInfoTitle = item.getTitle();
		// A null info still opens the dialog, with artist, album and year blank. Title and
		// subtitle always come from the item.
		if (info != null)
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
		// Show the track info dialog
		radio.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag already reads true while the dialog is built.
		radio.showingTrackInfo = true;
		radio.metadataTask = null;
		radio.showDialog(2);
	}
}
