package com.dorvarel.qiraatalquran;

final class TrackListenerRadioOne implements PlaybackCallback
{
	final RadioOne radio;
	
	final AudioItem item;
	
	TrackListenerRadioOne(RadioOne radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Only error ids -3 and -1 record the item in lastBadHtml; all other ids are ignored.
	 */
	public final void onError(String mediaItem, int errorId)
	{
		switch(errorId)
		{
			case -3:
			case -1:
			{
				radio.lastBadHtml = mediaItem;
				break;
			}
	
			default:
			{
				break;
			}	
		}		

	}

	/**
	 * Passes the metadata to the activity together with the item this listener was created for.
	 */
	public final void onTrackInfo(TrackMetadata2 trackInfo)
	{	
		radio.applyTrackInfo(item, trackInfo);
	}
}
