/*
 * Receives the tags read for one AudioItem and opens Radio170887's dialog 2 in place of dialog 3:
 * title and description come from the item, artist, album and year from the tags.
 */
package com.dorvarel.qiraatalquran;

final class MetadataResultHandler170887 implements InfoListener {
	MetadataResultHandler170887(Radio170887 r, AudioItem a) {
		radio = r;
		audioItem = a;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio170887.clearTrackInfo(radio);
		radio.trackInfoTitle = audioItem.getTitle();
		// Null means the file could not be read, so those three fields are blanked rather than
		// left over from a previous track.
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
		Radio170887.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio170887.releaseTrackInfoTask(radio);
		radio.showDialog(2);
		return;
	}

	final AudioItem audioItem;
	final Radio170887 radio;
}
