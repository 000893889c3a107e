/*
 * Receives loaded track information for one audio item and swaps dialog 3 for dialog 2 showing it.
 * It fills the radio's track-info fields from the item and the result, then marks the dialog as
 * showing.
 */
package com.dorvarel.qiraatalquran;

final class MetadataResultHandler implements InfoListener {
	MetadataResultHandler(Radio170886 r, AudioItem a) {
		radio = r;
		audioItem = a;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio170886.clearTrackInfo(radio);
		radio.trackInfoTitle = audioItem.getTitle();
		// A null result still opens the dialog, with empty artist, album and year fields.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.getArtist();
			radio.trackInfoAlbum = trackInfo.getAlbum();
			radio.trackInfoYear = trackInfo.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.getDescription();
		// The fields are all set before this refresh, so the dialog shows the new values rather
		// than the cleared ones.
		Radio170886.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio170886.releaseTrackInfoTask(radio);
		radio.showDialog(2);
		return;
	}

	final AudioItem audioItem;
	final Radio170886 radio;
}
