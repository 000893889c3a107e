/*
 * Forwards metadata loaded for its AudioItem to radio.postTrackInfo. On error, codes -3 and -1
 * store the failing URL in radio.lastBad7Html; other codes change nothing.
 */
package com.dorvarel.qiraatalquran;

final class ItemCallback implements HtmlFetchListener {
	
	final AudioItem item;
	final Radio170904 radio;
	
	ItemCallback(Radio170904 radio,
							AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	public final void onTrackLoaded(TrackMetadata trackInfo) 
	{
		radio.postTrackInfo(item, trackInfo);
		return;
	}

	public final void onError(String url, int what) 
	{
		String error = "onError: " + what + " for: " + url;
		
		switch(what)
		{
			case -3:
			case -1:
				radio.lastBad7Html = url;
				break;
			default:
				break;
		}
		return;
	}

	
}
