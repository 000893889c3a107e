package com.dorvarel.qiraatalquran;

final class MetadataCallback170892 implements HtmlFetchListener
{
	final Radio170892 radio;
	
	final AudioItem item;
	
	MetadataCallback170892(Radio170892 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Only error ids -3 and -1 record the URL in lastBadHtml, so that page is not fetched again;
	 * all other ids are ignored.
	 */
	public final void onError(String url, int errorId)
	{
		switch(errorId)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = url;
				break;
			}
	
			default:
			{
				break;
			}	
		}
	}

	/**
	 * Passes the status to the activity together with the item this listener was created for.
	 */
	public final void onTrackLoaded(TrackMetadata metadata)
	{
		Radio170892.postTrackInfo(radio, item, metadata);
	}
}
