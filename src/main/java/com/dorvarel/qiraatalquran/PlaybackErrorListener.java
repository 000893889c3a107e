/*
 * Listens for a page fetch made for one audio item. Error codes -3 and -1 store the URL in
 * lastHtml, other codes are ignored, and loaded metadata is passed on to showTrackInfo.
 */
package com.dorvarel.qiraatalquran;

final class PlaybackErrorListener implements HtmlFetchListener {
	PlaybackErrorListener(Radio170886 r, AudioItem a) {
		radio = r;
		audioItem = a;
	}

	@Override
	public final void onError(String url, int error) {
		String message = "onError: " + error + " for: " + url;
		switch (error) {
		case -3: 
			// fall through
		case -1:
			radio.lastHtml = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		radio.showTrackInfo(audioItem, metadata);
	}

	final AudioItem audioItem;
	final Radio170886 radio;
}
