package com.dorvarel.qiraatalquran;

/**
 * PlaybackListener implementation for Radio activity.
 */
final class RadioPlaybackListener170903 implements HtmlFetchListener
{
	final Radio170903 radio;
	final AudioItem item;
	
	RadioPlaybackListener170903(Radio170903 r,
      							  AudioItem i)
	{
		radio = r;
		item = i;
	}
    
    /**
     * Always delegates with the item bound at construction, not one taken from the metadata.
     */
    @Override
    public final void onTrackLoaded(TrackMetadata metadata)
    {
    	// Callback on main thread to start playback of the item
    	radio.showMetadata(item, metadata);
    }
    
    @Override
    public final void onError(String url, int what)
    {
    	String string = "onError: " + what + " for: " + url;
    	// Only codes -1 and -3 record the failing URL; other codes leave lastHtml unchanged.
    	switch (what)
    	{
    	    case -3:
    	    case -1:
    	    	radio.lastHtml = url;
    	    	break;
    	    default:
    	    	break;
    	}
    }
}
