package com.dorvarel.qiraatalquran;

/**
 * Runnable to attempt to show fallback dialog if track metadata request was not successful.
 */
final class RadioTrackFallbackRunnable170903 implements Runnable
{
	final Radio170903 radio;
	final AudioItem item;
	
	RadioTrackFallbackRunnable170903(Radio170903 r,
									   AudioItem i)
	{
		radio = r;
		item = i;
	}
	
    /**
     * Builds the same dialog as a successful lookup, but only from the item's title and subtitle.
     * Every other field is left blank.
     */
    @Override
    public final void run()
    {
    	// Remove the progress dialog
		radio.removeDialog(3);
    	// Try to use fields of the audio item instead
    	radio.pendingItem = null;
    	radio.metadataTask = null;
    	radio.trackInfoTitle = item.getTitle();
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.getDescription();
    	// Show the track info dialog
    	radio.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag reads true during dialog creation.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
