/*
 * Listens for one item's HTML-based track lookup for Radio170891. Errors -3 and -1 keep the given
 * string in mShoutcastHtml, other errors are ignored, and a loaded track goes to
 * showMetadataLater.
 */
package com.dorvarel.qiraatalquran;

final class TrackListenerRadioOne implements HtmlFetchListener
{
	final Radio170891 radio;
	
	final AudioItem item;
	
	TrackListenerRadioOne(Radio170891 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	public final void onError(String mediaItem, int errorId)
	{
		switch(errorId)
		{
			// Only these two ids store the string; any other errorId changes nothing.
			case -3:
			case -1:
			{
				radio.mShoutcastHtml = mediaItem;
				break;
			}
	
			default:
			{
				break;
			}	
		}		

	}

	public final void onTrackLoaded(TrackMetadata trackInfo)
	{	
		radio.showMetadataLater(item, trackInfo);
	}
}
