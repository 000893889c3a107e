/*
 * Shows dialog 2 using only the audio item's title and description. It removes dialog 3 and
 * releases the track-info task first, then blanks the artist, album, year and shoutcast fields
 * before refreshing the display.
 */
package com.dorvarel.qiraatalquran;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Radio170886 r, AudioItem a) {
		radio = r;
		audioItem = a;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio170886.clearTrackInfo(radio);
		Radio170886.releaseTrackInfoTask(radio);
		radio.trackInfoTitle = audioItem.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.getDescription();
		Radio170886.refreshTrackInfo(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final AudioItem audioItem;
	final Radio170886 radio;
}
