/*
 * Relays a track lookup for one Radio170887 item: loaded metadata goes to the screen's
 * postTrackInfo, and errors may record the url.
 */
package com.dorvarel.qiraatalquran;

final class PlaybackErrorListener170887 implements HtmlFetchListener {
	PlaybackErrorListener170887(Radio170887 r, AudioItem a) {
		radio = r;
		audioItem = a;
	}

	@Override
	public final void onError(String url, int error) {
		String message = "onError: " + error + " for: " + url;
		// Codes -1 and -3 both store the url in lastBad7Html; other codes change nothing.
		switch (error) {
		case -3: 
			// fall through
		case -1:
			radio.lastBad7Html = url;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		Radio170887.postTrackInfo(radio, audioItem, metadata);
	}

	final AudioItem audioItem;
	final Radio170887 radio;
}
