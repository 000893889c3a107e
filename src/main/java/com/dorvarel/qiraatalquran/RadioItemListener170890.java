package com.dorvarel.qiraatalquran;

// Passes loaded track metadata on to the activity and remembers the source
// of a failed lookup.

final class RadioItemListener170890 implements HtmlFetchListener {
	
	RadioItemListener170890(Radio170890 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata result)
    {
        // Passes the item bound at construction together with the loaded metadata to applyTrackInfo.
        radio.applyTrackInfo(item, result);
    }
	
	@Override
	public final void onError(String sourceUrl, int errCode) {
		String msg = "onError: " + errCode + " for: " + sourceUrl;
		switch (errCode)
		{
		default:
			break;
		// Only codes -3 and -1 record the source URL; every other code is ignored.
		case -3:
		case -1:
			radio.lastBadHtml = sourceUrl;
			break;
		}
	}

	final Radio170890 radio;
	final AudioItem item;
}
